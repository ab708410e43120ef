/*
 * Keeps an on-device SQLite cache of three tables: rack rows looked up by RFID tag, a per-tenant
 * transfer history cache, and a tenant id to name cache. Each rack row stores its customers as
 * three text columns (names, ids, metadata) aligned by array index. Every reader of those columns
 * passes them through extractCustomerDetails, which parses them and merges customers by name into
 * an insertion-ordered map of CustomerLocationInfo. History arrives one record at a time through
 * insertHistoryRecord, or in bulk through replaceTenantServerHistory, which swaps a tenant's rows
 * for server records in one transaction. getRack and getAllRacks hand back open cursors that the
 * caller must close; every other reader closes its own cursor in a finally block.
 */
package com.milerio.atc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RackDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "racks.db";
    /**
     * onUpgrade has one branch per schema step up to 5, so raising this number needs a matching
     * new branch there.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * The rack table declares no primary key or unique column, so several rows can carry the same
     * tag and getRack may return more than one row.
     */
    public static final String TABLE_NAME = "rackdb";

    public static final String TABLE_HISTORY = "transfer_history_cache";
    /**
     * Columns "id" and "name" are written inline in createHistoryTables and in the tenant queries,
     * not as constants.
     */
    public static final String TABLE_TENANTS = "tenant_names_cache";

    // Rack table columns
    public static final String COL_ASSET_ID = "asset_id";
    public static final String COL_ASSET_NAME = "asset_name";
    public static final String COL_TAG_ID = "tag_id";
    public static final String COL_TENANT_ID = "tenant_id";
    public static final String COL_TENANT_NAME = "tenant_name";
    public static final String COL_CATEGORY_ID = "category_id";
    public static final String COL_CATEGORY_NAME = "category_name";
    /**
     * Holds a JSON array text; extractCustomerDetails also accepts a plain non-array value and
     * treats it as one customer name.
     */
    public static final String COL_CUSTOMER_IDS = "customer_ids";
    public static final String COL_CUSTOMER_NAMES = "customer_names";
    public static final String COL_CUSTOMER_METADATA = "customer_metadata"; // JSON array of metadata objects aligned with customer_names (includes is_tenant etc.)

    // Columns used by offline history cache
    public static final String HIST_EVENT_ID = "event_id";
    public static final String HIST_TENANT_ID = "tenant_id";
    public static final String HIST_INBOUND = "inbound";
    public static final String HIST_DELIVERY_NO = "delivery_no";
    public static final String HIST_ORIGIN_ID = "origin_id";
    public static final String HIST_DEST_ID = "destination_id";
    public static final String HIST_LOCATION_LABEL = "location_label";
    public static final String HIST_VEHICLE = "vehicle";
    public static final String HIST_DRIVER = "driver";
    public static final String HIST_REMARK = "remark";
    public static final String HIST_OPERATED_BY = "operated_by";
    public static final String HIST_ITEM_COUNT = "item_count";
    public static final String HIST_ASSET_NAMES = "asset_names_json";
    public static final String HIST_EVENT_TIME = "event_time";
    /**
     * Indexed together with tenant_id so per-tenant reads ordered newest first can use the index.
     */
    public static final String HIST_EPOCH_MS = "epoch_ms";

    /**
     * A null cursor factory selects the default cursor; the file is opened lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public RackDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet, and builds all tables at the current schema,
        // so the customer_metadata column needs no ALTER here.
        createRackTable(db);
        createHistoryTables(db);
    }

    private void createRackTable(SQLiteDatabase db) {
        String query = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                COL_ASSET_ID + " TEXT, " +
                COL_ASSET_NAME + " TEXT, " +
                COL_TAG_ID + " TEXT, " +
                COL_TENANT_ID + " TEXT, " +
                COL_TENANT_NAME + " TEXT, " +
                COL_CATEGORY_ID + " TEXT, " +
                COL_CATEGORY_NAME + " TEXT, " +
                COL_CUSTOMER_IDS + " TEXT, " +
                COL_CUSTOMER_NAMES + " TEXT, " +
                COL_CUSTOMER_METADATA + " TEXT" +
                ")";
        db.execSQL(query);
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rackdb_tag_id ON " + TABLE_NAME + "(" + COL_TAG_ID + ")");
    }

    private void createHistoryTables(SQLiteDatabase db) {
        // event_id is the primary key, so the CONFLICT_REPLACE inserts below overwrite an existing
        // row with the same event instead of adding a second one.
        String historyQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + " (" +
                HIST_EVENT_ID + " TEXT PRIMARY KEY, " +
                HIST_TENANT_ID + " TEXT, " +
                HIST_INBOUND + " INTEGER, " +
                HIST_DELIVERY_NO + " TEXT, " +
                HIST_ORIGIN_ID + " TEXT, " +
                HIST_DEST_ID + " TEXT, " +
                HIST_LOCATION_LABEL + " TEXT, " +
                HIST_VEHICLE + " TEXT, " +
                HIST_DRIVER + " TEXT, " +
                HIST_REMARK + " TEXT, " +
                HIST_OPERATED_BY + " TEXT, " +
                HIST_ITEM_COUNT + " INTEGER, " +
                HIST_ASSET_NAMES + " TEXT, " +
                HIST_EVENT_TIME + " TEXT, " +
                HIST_EPOCH_MS + " INTEGER" +
                ")";
        db.execSQL(historyQuery);
        // Matches getHistoryRecords, which filters on tenant_id and sorts by epoch_ms descending.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hist_tenant_epoch ON " + TABLE_HISTORY + "(" + HIST_TENANT_ID + ", " + HIST_EPOCH_MS + " DESC)");

        // id is the primary key, so cacheTenantName overwrites the stored name for a known id.
        String tenantQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_TENANTS + " (" +
                "id TEXT PRIMARY KEY, " +
                "name TEXT" +
                ")";
        db.execSQL(tenantQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative. From version 2 the rack table is rebuilt (already with
        // customer_metadata) and the history tables are created. From 3 the history tables are
        // created and the column is added. From 4 only the column is added.
        if (oldVersion < 3) {
            // Rebuild the rack table for schemas older than version 3
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createRackTable(db);
        }
        if (oldVersion < 4) {
            createHistoryTables(db);
        }
        // The lower bound skips databases rebuilt above, whose new table already has the column,
        // so ALTER would fail there with a duplicate column.
        if (oldVersion >= 3 && oldVersion < 5) {
            // Add customer_metadata column
            try {
                // DEFAULT '[]' gives existing rows a parseable empty array; a failure, such as a
                // column that is already present, is swallowed so the upgrade carries on.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_CUSTOMER_METADATA + " TEXT DEFAULT '[]'");
            } catch (Exception ignored) {}
        }
    }

    /**
     * Older signature without metadata; it delegates with an empty JSON array.
     */
    public void insertRackData(String assetId, String assetName, String tag, 
                               String tenantId, String tenantName, String categoryId, String categoryName,
                               String customerIds, String customerNames) {
        insertRackData(assetId, assetName, tag, tenantId, tenantName, categoryId, categoryName,
                customerIds, customerNames, "[]");
    }

    /**
     * Insert asset row. {@code customerMetadata} is a JSON array string aligned with
     * the customer_ids/customer_names order; null is stored as an empty array.
     */
    public void insertRackData(String assetId, String assetName, String tag, 
                               String tenantId, String tenantName, String categoryId, String categoryName,
                               String customerIds, String customerNames, String customerMetadata) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "INSERT OR REPLACE INTO " + TABLE_NAME + " " +
                "(" + COL_ASSET_ID + ", " + COL_ASSET_NAME + ", " + COL_TAG_ID + ", " +
                COL_TENANT_ID + ", " + COL_TENANT_NAME + ", " +
                COL_CATEGORY_ID + ", " + COL_CATEGORY_NAME + ", " +
                COL_CUSTOMER_IDS + ", " + COL_CUSTOMER_NAMES + ", " + COL_CUSTOMER_METADATA + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Values are bound, not concatenated. Only a null metadata is replaced (by "[]"); other
        // nulls are stored as SQL NULL, which cleanDbString reads back as "". Because the table
        // has no unique key, OR REPLACE never finds a conflict, and each call adds a row.
        db.execSQL(query, new Object[]{assetId, assetName, tag, tenantId, tenantName,
                categoryId, categoryName, customerIds, customerNames,
                customerMetadata != null ? customerMetadata : "[]"});
    }

    // Removes all rack rows
    public void clearRackTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        // No WHERE clause, so every rack row goes; the history and tenant tables are untouched.
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }

    /**
     * Looks up racks by tag_id, trimmed and case-insensitive.
     * Exposes {@code rowid AS _id} so the cursor can back a
     * {@link android.widget.CursorAdapter} (requires {@code _id}).
     */
    public Cursor getRack(String tag) {
        SQLiteDatabase db = this.getReadableDatabase();
        // A null tag is matched as "", so only rows whose tag is whitespace-only can match it,
        // since TRIM turns them into "".
        String value = tag != null ? tag : "";
        // Both sides are trimmed and upper-cased, so an input " ab12 " matches a stored "AB12".
        // The two earlier guards drop NULL and exactly-empty tags.
        String query = "SELECT rowid AS _id, "
                + COL_ASSET_ID + ", " + COL_ASSET_NAME + ", " + COL_TAG_ID + ", "
                + COL_TENANT_ID + ", " + COL_TENANT_NAME + ", "
                + COL_CATEGORY_ID + ", " + COL_CATEGORY_NAME + ", "
                + COL_CUSTOMER_IDS + ", " + COL_CUSTOMER_NAMES + ", " + COL_CUSTOMER_METADATA
                + " FROM " + TABLE_NAME
                + " WHERE " + COL_TAG_ID + " IS NOT NULL AND " + COL_TAG_ID + " != ''"
                + " AND UPPER(TRIM(" + COL_TAG_ID + ")) = UPPER(TRIM(?))";
        // The cursor is open and may hold several rows; the caller owns it and must close it.
        return db.rawQuery(query, new String[]{value});
    }

    // All racks, ordered by asset name
    public Cursor getAllRacks() {
        SQLiteDatabase db = this.getReadableDatabase();
        // SQLite's default BINARY collation sorts upper-case names before lower-case ones, and
        // NULL names come first.
        String query = "SELECT rowid AS _id, " + COL_ASSET_ID + ", " + COL_ASSET_NAME + ", " + COL_TAG_ID + ", " +
                       COL_TENANT_ID + ", " + COL_TENANT_NAME + ", " +
                       COL_CATEGORY_ID + ", " + COL_CATEGORY_NAME + ", " +
                       COL_CUSTOMER_IDS + ", " + COL_CUSTOMER_NAMES + ", " + COL_CUSTOMER_METADATA +
                       " FROM " + TABLE_NAME + " ORDER BY " + COL_ASSET_NAME + " ASC";
        return db.rawQuery(query, null);
    }

    public int getRackCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        // COUNT(*) always yields exactly one row, so the result of moveToFirst needs no check.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Every field starts non-null (empty strings, empty JSON), so readers can use it without null
     * checks; applyMetadataFields fills all fields except the name and id from the metadata
     * object.
     */
    public static class CustomerLocationInfo {
        public String customerId = "";
        public String customerName = "";
        public JSONObject metadata = new JSONObject();
        public boolean isTenant = false;
        public String transferMode = "";
        public String sourceTenantId = "";
        public String sourceTenantName = "";
        public String sourceTenantSlug = "";
        public String venueId = "";
    }

    /**
     * A single rack row with its customer columns parsed into parallel lists.
     */
    public static class AssetRecord {
        public String assetId = "";
        public String assetName = "";
        public String tagId = "";
        public String tenantId = "";
        public String tenantName = "";
        public String categoryId = "";
        public String categoryName = "";
        /**
         * customerIds, customerNames and customerMetadata are filled in one loop from the same
         * map, so they always have the same length and order.
         */
        public List<String> customerIds = new ArrayList<>();
        public List<String> customerNames = new ArrayList<>();
        /** Parallel to customer lists — metadata object per customer */
        public List<JSONObject> customerMetadata = new ArrayList<>();
        /** Customer details, merged by customer name */
        public List<CustomerLocationInfo> customers = new ArrayList<>();
    }

    /**
     * Looks up a single asset row by RFID EPC (tag_id), same lookup used by {@link #getRack(String)}.
     * Parses {@link #COL_CUSTOMER_IDS} / {@link #COL_CUSTOMER_NAMES} JSON arrays for locations.
     */
    public AssetRecord getAssetRecordByEpc(String epc) {
        // A null or empty EPC returns null without touching the database.
        if (TextUtils.isEmpty(epc)) {
            return null;
        }
        Cursor c = getRack(epc);
        if (c == null) {
            return null;
        }
        AssetRecord rec;
        try {
            // Only the first matching row is used; with no match the method returns null, and the
            // finally block still closes the cursor.
            if (!c.moveToFirst()) {
                return null;
            }
            rec = new AssetRecord();

            // 1. Load basic asset info from flat columns
            rec.assetId = cleanDbString(c, COL_ASSET_ID);
            rec.assetName = cleanDbString(c, COL_ASSET_NAME);
            rec.tagId = cleanDbString(c, COL_TAG_ID);
            // Falls back to the trimmed EPC when the stored tag cleans down to "", which happens
            // for a whitespace-only tag or the literal text "null".
            if (TextUtils.isEmpty(rec.tagId)) {
                rec.tagId = epc.trim();
            }
            rec.tenantId = cleanDbString(c, COL_TENANT_ID);
            rec.tenantName = cleanDbString(c, COL_TENANT_NAME);
            rec.categoryId = cleanDbString(c, COL_CATEGORY_ID);
            rec.categoryName = cleanDbString(c, COL_CATEGORY_NAME);

            // 2. Extract customer details from DB columns (aligned by array index)
            String rawNames = cleanDbString(c, COL_CUSTOMER_NAMES);
            String rawIds = cleanDbString(c, COL_CUSTOMER_IDS);
            String rawMetadata = cleanDbString(c, COL_CUSTOMER_METADATA);

            // Customers are merged by name, so these lists can be shorter than the raw arrays when
            // a name repeats; insertion order keeps the first occurrence's position.
            LinkedHashMap<String, CustomerLocationInfo> details = new LinkedHashMap<>();
            extractCustomerDetails(rawNames, rawIds, rawMetadata, details);

            // Fill customer info from primary DB columns
            for (CustomerLocationInfo info : details.values()) {
                rec.customerNames.add(info.customerName);
                rec.customerIds.add(info.customerId != null ? info.customerId : "");
                rec.customerMetadata.add(info.metadata != null ? info.metadata : new JSONObject());
                rec.customers.add(info);
            }
        } finally {
            c.close();
        }
        return rec;
    }

    private String cleanDbString(Cursor c, String colName) {
        // getColumnIndex returns -1 for a column the cursor lacks, which is treated like SQL NULL.
        int idx = c.getColumnIndex(colName);
        if (idx < 0 || c.isNull(idx)) return "";
        String val = c.getString(idx);
        // The literal text "null" in any case is treated as missing, as are NULL and absent
        // columns; any other value comes back trimmed.
        if (val == null || "null".equalsIgnoreCase(val.trim())) return "";
        return val.trim();
    }

    /**
     * Returns {@code customer_name -> customer_id} for the customers of the given tags.
     */
    public LinkedHashMap<String, String> getCustomerLocationsForTags(List<String> epcs) {
        // Flattens the detailed map to name -> id, using "" where no id was found.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        LinkedHashMap<String, CustomerLocationInfo> details = getCustomerLocationDetailsForTags(epcs);
        for (Map.Entry<String, CustomerLocationInfo> entry : details.entrySet()) {
            CustomerLocationInfo info = entry.getValue();
            result.put(entry.getKey(),
                    info != null && info.customerId != null ? info.customerId : "");
        }
        return result;
    }

    /**
     * Resolves customer/location details of the given tags from the local rack database,
     * keyed by customer name.
     */
    public LinkedHashMap<String, CustomerLocationInfo> getCustomerLocationDetailsForTags(List<String> epcs) {
        // One map gathers customers from every row of every tag. The first occurrence of a name
        // fixes its entry, and later rows only fill a blank id or empty metadata. Example: tag1
        // gives A with no id, tag2 gives A with id 7, so A ends with id 7.
        LinkedHashMap<String, CustomerLocationInfo> result = new LinkedHashMap<>();
        if (epcs == null || epcs.isEmpty()) {
            return result;
        }

        for (String epc : epcs) {
            // Blank entries are skipped rather than matched, since a blank tag would only match
            // whitespace-only tags.
            if (TextUtils.isEmpty(epc)) {
                continue;
            }
            Cursor c = getRack(epc);
            if (c == null) {
                continue;
            }
            try {
                // A fresh cursor sits before its first row, so moveToNext visits every row that
                // matched this tag.
                while (c.moveToNext()) {
                    String rawNames = cleanDbString(c, COL_CUSTOMER_NAMES);
                    String rawIds = cleanDbString(c, COL_CUSTOMER_IDS);
                    String rawMeta = cleanDbString(c, COL_CUSTOMER_METADATA);

                    extractCustomerDetails(rawNames, rawIds, rawMeta, result);
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /** customer_id (and source tenant id) -> customer_name from cached rack rows. */
    public Map<String, String> getCachedCustomerIdToNameMap() {
        // Collected across all rows; when the same id appears under different names, the last row
        // read wins.
        Map<String, String> idToName = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        // DISTINCT removes rows whose three customer columns are identical, so each combination is
        // parsed only once.
        Cursor c = db.rawQuery(
                "SELECT DISTINCT " + COL_CUSTOMER_NAMES + ", " + COL_CUSTOMER_IDS + ", " + COL_CUSTOMER_METADATA
                        + " FROM " + TABLE_NAME,
                null);
        try {
            while (c.moveToNext()) {
                // Raw getString values may be NULL; extractCustomerDetails returns early on empty
                // names and skips empty ids or metadata.
                String rawNames = c.getString(0);
                String rawIds = c.getString(1);
                String rawMeta = c.getString(2);

                LinkedHashMap<String, CustomerLocationInfo> details = new LinkedHashMap<>();
                extractCustomerDetails(rawNames, rawIds, rawMeta, details);

                for (CustomerLocationInfo info : details.values()) {
                    if (TextUtils.isEmpty(info.customerName)) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(info.customerId)) {
                        idToName.put(info.customerId, info.customerName);
                    }
                    // The source tenant id is mapped to the same customer name, so a lookup by
                    // either id finds it.
                    if (!TextUtils.isEmpty(info.sourceTenantId)) {
                        idToName.put(info.sourceTenantId, info.customerName);
                    }
                }
            }
        } finally {
            c.close();
        }
        return idToName;
    }

    /**
     * Tries asset names in array order and returns the first customer name of the first asset that
     * has one, or "" when none does. The asset_name comparison is exact and case-sensitive, and
     * uses only the first matching row.
     */
    public String getFirstCustomerNameForAssets(JSONArray assetNames) {
        if (assetNames == null || assetNames.length() == 0) {
            return "";
        }
        SQLiteDatabase db = getReadableDatabase();
        for (int i = 0; i < assetNames.length(); i++) {
            String assetName = assetNames.optString(i, "").trim();
            if (TextUtils.isEmpty(assetName)) {
                continue;
            }

            Cursor c = db.rawQuery(
                    "SELECT " + COL_CUSTOMER_NAMES + ", " + COL_CUSTOMER_IDS + ", " + COL_CUSTOMER_METADATA
                            + " FROM " + TABLE_NAME + " WHERE " + COL_ASSET_NAME + " = ? LIMIT 1",
                    new String[]{assetName});
            try {
                if (!c.moveToFirst()) {
                    // The finally block still closes this cursor before the loop moves to the next
                    // name.
                    continue;
                }

                LinkedHashMap<String, CustomerLocationInfo> details = new LinkedHashMap<>();
                extractCustomerDetails(c.getString(0), c.getString(1), c.getString(2), details);
                if (details.isEmpty()) {
                    continue;
                }
                // The first key in insertion order is the first non-blank name in that row's names
                // array.
                return details.keySet().iterator().next();
            } finally {
                c.close();
            }
        }
        return "";
    }

    private static String cleanJsonField(JSONObject obj, String key) {
        // org.json isNull is true both for a missing key and for JSON null, so both give "".
        if (obj == null || obj.isNull(key)) return "";
        String val = obj.optString(key, "").trim();
        return "null".equalsIgnoreCase(val) ? "" : val;
    }

    /**
     * Example: names ["A","B","A"], ids ["1","","3"], metadata
     * [{"is_tenant":true},{},{"venue_id":"v"}]. Index 0 creates A with id 1, marked as a tenant.
     * Index 1 creates B with id "". Index 2 finds A already present with a non-empty id and
     * metadata, so id 3 and venue v are dropped.
     */
    private void extractCustomerDetails(String rawNames, String rawIds, String rawMetadata,
                                        LinkedHashMap<String, CustomerLocationInfo> outNameToInfo) {
        if (TextUtils.isEmpty(rawNames) || "null".equalsIgnoreCase(rawNames.trim())) {
            return;
        }
        String trimmedNames = rawNames.trim();

        // Names are either a JSON array or a single plain name
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<JSONObject> metaList = new ArrayList<>();

        // A parse failure throws before the loop, which leaves names empty, so the row contributes
        // no customers.
        if (trimmedNames.startsWith("[")) {
            try {
                JSONArray namesArr = new JSONArray(trimmedNames);
                for (int i = 0; i < namesArr.length(); i++) {
                    String n = namesArr.isNull(i) ? "" : namesArr.optString(i, "").trim();
                    names.add(n);
                }
            } catch (Exception ignored) {}
        } else {
            names.add(trimmedNames);
        }

        // ids are read only from a JSON array, so a plain single id is ignored and its customer
        // gets "".
        if (!TextUtils.isEmpty(rawIds) && rawIds.trim().startsWith("[")) {
            try {
                JSONArray idsArr = new JSONArray(rawIds.trim());
                for (int i = 0; i < idsArr.length(); i++) {
                    String id = idsArr.isNull(i) ? "" : idsArr.optString(i, "").trim();
                    ids.add(id);
                }
            } catch (Exception ignored) {}
        }

        if (!TextUtils.isEmpty(rawMetadata) && rawMetadata.trim().startsWith("[")) {
            try {
                JSONArray metaArr = new JSONArray(rawMetadata.trim());
                for (int i = 0; i < metaArr.length(); i++) {
                    // Elements may be JSON objects or strings holding object text. Anything else,
                    // including null, becomes an empty object, so metaList keeps one entry per
                    // index.
                    JSONObject m = metaArr.optJSONObject(i);
                    if (m == null && !metaArr.isNull(i)) {
                        String rawElem = metaArr.optString(i, "").trim();
                        if (rawElem.startsWith("{")) {
                            try { m = new JSONObject(rawElem); } catch (Exception ignored) {}
                        }
                    }
                    metaList.add(m != null ? m : new JSONObject());
                }
            } catch (Exception ignored) {}
        }

        // Align elements by their original array indices
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            // Blank or "null" names are skipped, but the loop index still advances, so later names
            // stay aligned with their ids and metadata.
            if (TextUtils.isEmpty(name) || "null".equalsIgnoreCase(name)) continue;

            // An ids or metadata array shorter than names gives "" or an empty object for the
            // missing positions.
            String id = (i < ids.size() && !"null".equalsIgnoreCase(ids.get(i))) ? ids.get(i) : "";
            JSONObject meta = i < metaList.size() ? metaList.get(i) : new JSONObject();

            CustomerLocationInfo existing = outNameToInfo.get(name);
            if (existing == null) {
                CustomerLocationInfo info = new CustomerLocationInfo();
                info.customerName = name;
                info.customerId = id;
                applyMetadataFields(info, meta);
                outNameToInfo.put(name, info);
            } else {
                // Merging only fills gaps: a non-empty id is never overwritten by a later one.
                if (TextUtils.isEmpty(existing.customerId) && !TextUtils.isEmpty(id)) {
                    existing.customerId = id;
                }
                // Metadata is applied at most once per name, and only when it is still empty;
                // applying it resets every derived field.
                if ((existing.metadata == null || existing.metadata.length() == 0) && meta.length() > 0) {
                    applyMetadataFields(existing, meta);
                }
            }
        }
    }

    /**
     * Stores the given object itself rather than a copy, and resets every derived field, so a key
     * missing from the new metadata clears the earlier value.
     */
    static void applyMetadataFields(CustomerLocationInfo info, JSONObject meta) {
        info.metadata = meta != null ? meta : new JSONObject();
        // org.json optBoolean also accepts the string "true" in any case; any other value gives
        // false.
        info.isTenant = info.metadata.optBoolean("is_tenant", false);
        info.transferMode = cleanJsonField(info.metadata, "transfer_mode");
        info.sourceTenantId = cleanJsonField(info.metadata, "source_tenant_id");
        info.sourceTenantName = cleanJsonField(info.metadata, "source_tenant_name");
        info.sourceTenantSlug = cleanJsonField(info.metadata, "source_tenant_slug");
        info.venueId = cleanJsonField(info.metadata, "venue_id");
    }

    /** Caches a tenant display name by tenant id. */
    public void cacheTenantName(String id, String name) {
        // An entry needs both an id and a name; otherwise nothing is written.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        db.insertWithOnConflict(TABLE_TENANTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Map<String, String> getCachedTenantNames() {
        // Reads the whole tenant cache into a HashMap, with id as the key and name as the value.
        Map<String, String> map = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT id, name FROM " + TABLE_TENANTS, null);
        try {
            while (c.moveToNext()) {
                map.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return map;
    }

    /**
     * The rack table is checked before the tenant cache, so a name stored on a rack row wins over
     * a later cached name; "" comes back when neither source has one.
     */
    public String getTenantNameById(String tenantId) {
        if (TextUtils.isEmpty(tenantId)) return "";
        SQLiteDatabase db = getReadableDatabase();

        // 1. Look at racks table
        Cursor c = db.rawQuery(
                "SELECT " + COL_TENANT_NAME + " FROM " + TABLE_NAME + " WHERE " + COL_TENANT_ID + " = ? AND " + COL_TENANT_NAME + " IS NOT NULL AND " + COL_TENANT_NAME + " != '' LIMIT 1",
                new String[]{tenantId}
        );
        try {
            if (c.moveToFirst()) {
                String name = c.getString(0);
                // A literal "null" is treated as missing. Because of LIMIT 1, no other rack row is
                // tried, and the lookup falls through to the cache.
                if (!TextUtils.isEmpty(name) && !"null".equalsIgnoreCase(name.trim())) {
                    return name.trim();
                }
            }
        } finally {
            c.close();
        }

        // 2. Look at tenant name cache table
        c = db.rawQuery(
                "SELECT name FROM " + TABLE_TENANTS + " WHERE id = ? AND name IS NOT NULL AND name != '' LIMIT 1",
                new String[]{tenantId}
        );
        try {
            if (c.moveToFirst()) {
                String name = c.getString(0);
                if (!TextUtils.isEmpty(name) && !"null".equalsIgnoreCase(name.trim())) {
                    return name.trim();
                }
            }
        } finally {
            c.close();
        }

        return "";
    }

    /**
     * Maps asset ids -> cached asset_name.
     * If an asset_id cannot be resolved from the local database, the raw id is kept.
     */
    public JSONArray getAssetNamesByIds(JSONArray assetIds) {
        // Blank or "null" ids are skipped, so the result can be shorter than the input. Example:
        // ["a1",""," a2 "], where a1 is named "Rack 1" and a2 is unknown, gives ["Rack 1","a2"].
        JSONArray result = new JSONArray();
        if (assetIds == null || assetIds.length() == 0) {
            return result;
        }

        SQLiteDatabase db = getReadableDatabase();
        for (int i = 0; i < assetIds.length(); i++) {
            String assetId = assetIds.optString(i, "").trim();
            if (TextUtils.isEmpty(assetId) || "null".equalsIgnoreCase(assetId)) {
                continue;
            }

            String resolvedName = "";
            Cursor c = db.rawQuery(
                    "SELECT " + COL_ASSET_NAME + " FROM " + TABLE_NAME +
                            " WHERE " + COL_ASSET_ID + " = ? AND " + COL_ASSET_NAME + " IS NOT NULL AND " + COL_ASSET_NAME + " != '' LIMIT 1",
                    new String[]{assetId}
            );
            try {
                if (c.moveToFirst()) {
                    resolvedName = c.getString(0);
                }
            } finally {
                c.close();
            }

            // An id that is not in the database is returned as its trimmed self.
            result.put(!TextUtils.isEmpty(resolvedName) ? resolvedName.trim() : assetId);
        }
        return result;
    }

    // ── Transfer history cache ─────────
    public static class HistoryRecord {
        public String eventId;
        public String tenantId;
        public boolean inbound;
        public String deliveryNo;
        public String originId;
        public String destinationId;
        public String locationLabel;
        public String vehicle;
        public String driver;
        public String remark;
        public String operatedBy;
        public int itemCount;
        public String assetNamesJson; // JSON array string
        public String eventTime; // display time text
        public long epochMs; // epoch milliseconds, used for sorting and filtering
    }

    public void insertHistoryRecord(HistoryRecord rec) {
        // eventId is the primary key, so records without one are dropped silently.
        if (rec == null || TextUtils.isEmpty(rec.eventId)) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = toHistoryContentValues(rec);
        db.insertWithOnConflict(TABLE_HISTORY, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Replaces cached history for a tenant with the given server records, while keeping
     * local records from the last five minutes that no server record covers yet.
     */
    public void replaceTenantServerHistory(String tenantId, List<HistoryRecord> serverRecords) {
        // An empty tenant id makes the call do nothing, so other tenants' rows are never touched.
        if (TextUtils.isEmpty(tenantId)) return;

        SQLiteDatabase db = getWritableDatabase();
        // The delete and inserts commit together; if anything throws before
        // setTransactionSuccessful, endTransaction rolls the whole replacement back.
        db.beginTransaction();
        try {
            if (serverRecords == null || serverRecords.isEmpty()) {
                // With no server records, only server-origin rows are removed, and local_ rows
                // stay regardless of age.
                db.delete(TABLE_HISTORY, HIST_TENANT_ID + " = ? AND " + HIST_EVENT_ID + " NOT LIKE 'local_%'", new String[]{tenantId});
                db.setTransactionSuccessful();
                return;
            }

            // Pending locals are read before the delete below, which removes every row of the
            // tenant, local ones included.
            List<HistoryRecord> recentPendingLocals = new ArrayList<>();
            long nowMs = System.currentTimeMillis();
            Cursor localCursor = db.query(TABLE_HISTORY, null, HIST_TENANT_ID + " = ? AND " + HIST_EVENT_ID + " LIKE 'local_%'", new String[]{tenantId}, null, null, null);
            try {
                while (localCursor.moveToNext()) {
                    HistoryRecord local = readHistoryRecordFromCursor(localCursor);
                    // The window is 300000 ms (5 minutes) either side of now. Example: an
                    // uncovered local from 4 minutes ago is kept, one from 6 minutes ago is
                    // dropped.
                    if (Math.abs(nowMs - local.epochMs) <= 5 * 60 * 1000L && !isLocalCoveredByServer(local, serverRecords)) {
                        recentPendingLocals.add(local);
                    }
                }
            } finally {
                localCursor.close();
            }

            db.delete(TABLE_HISTORY, HIST_TENANT_ID + " = ?", new String[]{tenantId});

            for (HistoryRecord rec : serverRecords) {
                // Server records without an event id cannot be keyed, so they are skipped.
                if (rec == null || TextUtils.isEmpty(rec.eventId)) continue;
                db.insertWithOnConflict(TABLE_HISTORY, null, toHistoryContentValues(rec), SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Locals are written after the server rows, so a local whose id collides with a server
            // id replaces it.
            for (HistoryRecord pending : recentPendingLocals) {
                db.insertWithOnConflict(TABLE_HISTORY, null, toHistoryContentValues(pending), SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A local counts as covered when a server record with the same direction matches it in either
     * of two ways. The first is the same non-empty delivery number, compared trimmed and
     * case-insensitively, within 15 minutes. The second is the same item count within 5 minutes.
     * Example: a local inbound "D-7" at t is covered by a server "d-7" at t+12 minutes.
     */
    private boolean isLocalCoveredByServer(HistoryRecord local, List<HistoryRecord> serverRecords) {
        if (local == null || serverRecords == null) return false;
        String localDoc = local.deliveryNo != null ? local.deliveryNo.trim() : "";
        for (HistoryRecord s : serverRecords) {
            if (s == null || s.inbound != local.inbound) continue;
            String serverDoc = s.deliveryNo != null ? s.deliveryNo.trim() : "";
            if (!localDoc.isEmpty() && localDoc.equalsIgnoreCase(serverDoc) && Math.abs(local.epochMs - s.epochMs) <= 15 * 60 * 1000L) {
                return true;
            }
            // This rule ignores delivery numbers, so any same-direction record with an equal item
            // count within 300000 ms covers the local.
            if (s.itemCount == local.itemCount && Math.abs(local.epochMs - s.epochMs) <= 5 * 60 * 1000L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nulls become "" (asset names become "[]"), so rows read back never hold NULL text. eventId
     * is not checked here, so callers must filter records without one first.
     */
    private ContentValues toHistoryContentValues(HistoryRecord rec) {
        ContentValues cv = new ContentValues();
        cv.put(HIST_EVENT_ID, rec.eventId);
        cv.put(HIST_TENANT_ID, rec.tenantId != null ? rec.tenantId : "");
        cv.put(HIST_INBOUND, rec.inbound ? 1 : 0);
        cv.put(HIST_DELIVERY_NO, rec.deliveryNo != null ? rec.deliveryNo : "");
        cv.put(HIST_ORIGIN_ID, rec.originId != null ? rec.originId : "");
        cv.put(HIST_DEST_ID, rec.destinationId != null ? rec.destinationId : "");
        cv.put(HIST_LOCATION_LABEL, rec.locationLabel != null ? rec.locationLabel : "");
        cv.put(HIST_VEHICLE, rec.vehicle != null ? rec.vehicle : "");
        cv.put(HIST_DRIVER, rec.driver != null ? rec.driver : "");
        cv.put(HIST_REMARK, rec.remark != null ? rec.remark : "");
        cv.put(HIST_OPERATED_BY, rec.operatedBy != null ? rec.operatedBy : "");
        cv.put(HIST_ITEM_COUNT, rec.itemCount);
        cv.put(HIST_ASSET_NAMES, rec.assetNamesJson != null ? rec.assetNamesJson : "[]");
        cv.put(HIST_EVENT_TIME, rec.eventTime != null ? rec.eventTime : "");
        cv.put(HIST_EPOCH_MS, rec.epochMs);
        return cv;
    }

    public List<HistoryRecord> getHistoryRecords(String tenantId, String filterMode, Long minEpochMs, Long maxEpochMs) {
        List<HistoryRecord> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        // "1=1" lets every optional filter begin with " AND "; with no filters, all tenants' rows
        // are returned.
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();

        if (!TextUtils.isEmpty(tenantId)) {
            where.append(" AND ").append(HIST_TENANT_ID).append(" = ?");
            args.add(tenantId);
        }
        // "return" selects inbound rows and "delivery" selects outbound rows; any other value,
        // including null, applies no direction filter.
        if ("return".equalsIgnoreCase(filterMode)) {
            where.append(" AND ").append(HIST_INBOUND).append(" = 1");
        } else if ("delivery".equalsIgnoreCase(filterMode)) {
            where.append(" AND ").append(HIST_INBOUND).append(" = 0");
        }
        if (minEpochMs != null) {
            where.append(" AND ").append(HIST_EPOCH_MS).append(" >= ?");
            // The bounds are inclusive and bound as strings; SQLite gives the text argument
            // numeric affinity against the INTEGER column, so the comparison is numeric.
            args.add(String.valueOf(minEpochMs));
        }
        if (maxEpochMs != null) {
            where.append(" AND ").append(HIST_EPOCH_MS).append(" <= ?");
            args.add(String.valueOf(maxEpochMs));
        }

        Cursor c = db.query(TABLE_HISTORY, null, where.toString(),
                args.toArray(new String[0]), null, null, HIST_EPOCH_MS + " DESC");
        try {
            while (c.moveToNext()) {
                list.add(readHistoryRecordFromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if a history column is missing, so
     * callers query with a null projection to get them all.
     */
    private HistoryRecord readHistoryRecordFromCursor(Cursor c) {
        HistoryRecord r = new HistoryRecord();
        r.eventId = c.getString(c.getColumnIndexOrThrow(HIST_EVENT_ID));
        r.tenantId = c.getString(c.getColumnIndexOrThrow(HIST_TENANT_ID));
        // Only a stored 1 reads as inbound; any other value reads as outbound.
        r.inbound = c.getInt(c.getColumnIndexOrThrow(HIST_INBOUND)) == 1;
        r.deliveryNo = c.getString(c.getColumnIndexOrThrow(HIST_DELIVERY_NO));
        r.originId = c.getString(c.getColumnIndexOrThrow(HIST_ORIGIN_ID));
        r.destinationId = c.getString(c.getColumnIndexOrThrow(HIST_DEST_ID));
        r.locationLabel = c.getString(c.getColumnIndexOrThrow(HIST_LOCATION_LABEL));
        r.vehicle = c.getString(c.getColumnIndexOrThrow(HIST_VEHICLE));
        r.driver = c.getString(c.getColumnIndexOrThrow(HIST_DRIVER));
        r.remark = c.getString(c.getColumnIndexOrThrow(HIST_REMARK));
        r.operatedBy = c.getString(c.getColumnIndexOrThrow(HIST_OPERATED_BY));
        r.itemCount = c.getInt(c.getColumnIndexOrThrow(HIST_ITEM_COUNT));
        r.assetNamesJson = c.getString(c.getColumnIndexOrThrow(HIST_ASSET_NAMES));
        r.eventTime = c.getString(c.getColumnIndexOrThrow(HIST_EVENT_TIME));
        r.epochMs = c.getLong(c.getColumnIndexOrThrow(HIST_EPOCH_MS));
        return r;
    }
}
