/*
 * Handles connectivity checks, tenant lookup and Supabase REST calls for transfer history.
 * syncTenantHistoryFromSupabase runs on ThreadUtil's pool and resolves the tenant from preferences
 * or the cached racks. It then GETs that tenant's transfer_events through request, turns each JSON
 * row into a HistoryRecord with toHistoryRecord, and hands the whole list to RackDatabase. request
 * is the only HTTP path here and turns non-2xx answers into HttpError, whose code the sync checks
 * for 401. parseIsoMillis and formatIso convert between server ISO timestamps and epoch
 * milliseconds.
 */
package com.milerio.atc.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.milerio.atc.PrefManager;
import com.milerio.atc.R;
import com.milerio.atc.RackDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Network state, the tenant in effect, and the Supabase calls: the tenant's transfer events are
 * fetched into RackDatabase's history cache. An answer of 401 means the session has ended, so the
 * login is cleared.
 */
public class TransferHistorySyncHelper {

    public interface SyncCallback {
        /** Called on a worker thread; true only when history came from the network. */
        void onSyncCompleted(boolean syncedFromNetwork);
    }

    /** A Supabase answer outside 2xx. */
    public static class HttpError extends IOException {
        /**
         * The status code is kept apart from the message so callers can branch on it, as the sync
         * does for 401.
         */
        public final int code;

        public HttpError(int code, String body) {
            // The message carries the whole response body, so logging it can be long.
            super("HTTP " + code + ": " + body);
            this.code = code;
        }
    }

    /**
     * Returns false with no active network or with a connection not yet established; it says
     * nothing about whether Supabase itself is reachable.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getNetworkTransportLabel(Context context) {
        NetworkInfo info = activeNetwork(context);
        // -1 stands for no active network and matches none of the branches, so it falls through to
        // the other label.
        int type = info != null ? info.getType() : -1;
        if (type == ConnectivityManager.TYPE_WIFI) {
            return context.getString(R.string.net_wifi);
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            return context.getString(R.string.net_mobile);
        } else if (type == ConnectivityManager.TYPE_ETHERNET) {
            return context.getString(R.string.net_ethernet);
        }
        return context.getString(R.string.net_other);
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active; both callers treat that as
        // offline.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** The signed-in user's tenant, else the tenant of the cached assets, else "". */
    public static String resolveEffectiveTenantId(Context context) {
        String tenantId = new PrefManager(context).getPrefValue(PrefManager.KEY_TENANT_ID);
        if (!TextUtils.isEmpty(tenantId)) {
            return tenantId;
        }
        // The fallback scans the cached racks in cursor order and takes the first non-empty tenant
        // id.
        RackDatabase db = new RackDatabase(context);
        Cursor c = db.getAllRacks();
        try {
            // Throws if the column is missing; the finally block still closes the cursor and the
            // database.
            int idx = c.getColumnIndexOrThrow(RackDatabase.COL_TENANT_ID);
            while (c.moveToNext()) {
                if (!TextUtils.isEmpty(c.getString(idx))) {
                    return c.getString(idx);
                }
            }
        } finally {
            // This also runs on the early return from inside the loop.
            c.close();
            db.close();
        }
        return "";
    }

    /**
     * Off the main thread: the tenant's transfer events, newest first, replace the tenant's cached
     * server history. Offline, without a tenant or on an error the cache stays as it was.
     */
    public static void syncTenantHistoryFromSupabase(Context context, final SyncCallback callback) {
        // The application context is used so the pooled task keeps no activity alive.
        final Context app = context.getApplicationContext();
        ThreadUtil.getInstance().getExService().execute(new Runnable() {
            @Override
            public void run() {
                boolean synced = false;
                try {
                    String tenantId = resolveEffectiveTenantId(app);
                    // If either condition fails, synced stays false and no request is sent, so the
                    // cache is left untouched.
                    if (isNetworkAvailable(app) && !TextUtils.isEmpty(tenantId)) {
                        // PostgREST filter: eq. matches the encoded tenant id exactly, and order
                        // sorts by event_time descending.
                        JSONArray rows = new JSONArray(request(app, "GET", "/rest/v1/transfer_events?tenant_id=eq."
                                + URLEncoder.encode(tenantId, "UTF-8") + "&order=event_time.desc", null));
                        RackDatabase db = new RackDatabase(app);
                        // Loaded once so that each row's label lookup avoids another query.
                        Map<String, String> customerNames = db.getCachedCustomerIdToNameMap();
                        List<RackDatabase.HistoryRecord> records = new ArrayList<>();
                        for (int i = 0; i < rows.length(); i++) {
                            records.add(toHistoryRecord(db, rows.getJSONObject(i), customerNames));
                        }
                        // Reached only after every row has converted; a row that throws skips
                        // this, so the cache is never partly replaced.
                        db.replaceTenantServerHistory(tenantId, records);
                        db.close();
                        synced = true;
                    }
                } catch (HttpError e) {
                    MLog.e("history sync: " + e.getMessage());
                    // 401 means the stored token is no longer accepted, so the saved login is
                    // deleted.
                    if (e.code == 401) {
                        new PrefManager(app).deleteLoginDetails();
                    }
                } catch (Exception e) {
                    // Catches JSON, I/O and database errors alike, so the callback below still
                    // runs.
                    MLog.e("history sync failed: " + e);
                }
                // Called on the pool thread once per attempt, whether or not the sync succeeded.
                if (callback != null) {
                    callback.onSyncCompleted(synced);
                }
            }
        });
    }

    private static RackDatabase.HistoryRecord toHistoryRecord(RackDatabase db, JSONObject row,
                                                              Map<String, String> customerNames) {
        RackDatabase.HistoryRecord r = new RackDatabase.HistoryRecord();
        r.eventId = text(row, "event_id");
        r.tenantId = text(row, "tenant_id");
        // A row without inbound counts as an outbound delivery.
        r.inbound = row.optBoolean("inbound", false);
        r.deliveryNo = text(row, "delivery_no");
        r.originId = text(row, "origin_id");
        r.destinationId = text(row, "destination_id");
        r.vehicle = text(row, "vehicle");
        r.driver = text(row, "driver");
        r.remark = text(row, "remark");
        r.operatedBy = text(row, "operated_by");
        JSONArray assetIds = row.optJSONArray("asset_ids");
        JSONArray assetNames = db.getAssetNamesByIds(assetIds);
        r.assetNamesJson = assetNames.toString();
        // item_count wins when present; otherwise the number of asset ids is used, and 0 when
        // asset_ids is absent. For example, three ids and no item_count give 3.
        r.itemCount = row.optInt("item_count", assetIds != null ? assetIds.length() : 0);
        r.epochMs = parseIsoMillis(text(row, "event_time"));
        // Formatted in the device's default time zone; an unreadable time (epochMs 0) keeps the
        // server text as it is.
        r.eventTime = r.epochMs > 0
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(r.epochMs))
                : text(row, "event_time");

        // The label names the customer side: where a return came from, where a delivery went.
        String label = text(row, "location_label");
        String customerId = r.inbound ? r.originId : r.destinationId;
        if (TextUtils.isEmpty(label)) {
            // Each fallback runs only when the previous one gave nothing: first the cached
            // customer map, then the tenant table, then the first customer holding one of the
            // assets.
            label = customerNames.get(customerId);
        }
        if (TextUtils.isEmpty(label)) {
            label = db.getTenantNameById(customerId);
        }
        if (TextUtils.isEmpty(label)) {
            label = db.getFirstCustomerNameForAssets(assetNames);
        }
        r.locationLabel = label;
        return r;
    }

    private static String text(JSONObject row, String key) {
        // isNull also covers a missing key, and a JSON null gives an empty string rather than the
        // text null.
        return row.isNull(key) ? "" : row.optString(key, "");
    }

    /** ISO-8601 with Z or an offset, fractions allowed; 0 when it cannot be read. */
    static long parseIsoMillis(String iso) {
        // Accepts a space or a T between date and time and drops the first fraction of seconds.
        // For example, T08:30:00.123456+07:00 becomes T08:30:00+07:00.
        String s = iso.trim().replace(' ', 'T').replaceFirst("\\.\\d+", "");
        // The format's Z reads +0700 but not +07:00 or a literal Z. So a trailing Z becomes +0000
        // and a colon in the offset is removed, giving +0700; text with neither, or an empty
        // string, fails the parse and yields 0.
        s = s.endsWith("Z") ? s.substring(0, s.length() - 1) + "+0000"
                : s.replaceFirst("([+-]\\d\\d):?(\\d\\d)$", "$1$2");
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String formatIso(long epochMs) {
        // The pattern writes a literal Z, so the zone is set to UTC to make it true. Milliseconds
        // are dropped, so 1500 ms formats as one second after the epoch.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }

    /**
     * One call to Supabase (base URL and anon key from the string resources) with the stored
     * access token, or the anon key before sign-in. Returns the body; throws HttpError outside 2xx.
     */
    public static String request(Context context, String method, String path, String body) throws IOException {
        String anonKey = context.getString(R.string.supabase_anon_key);
        String token = new PrefManager(context).getPrefValue(PrefManager.KEY_TOKEN);
        HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.supabase_url) + path).openConnection();
        try {
            // 10 s to connect and 15 s between reads; a timeout surfaces as an IOException, which
            // the sync logs.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("apikey", anonKey);
            // Before sign-in there is no token, so the anon key doubles as the bearer token.
            conn.setRequestProperty("Authorization", "Bearer " + (TextUtils.isEmpty(token) ? anonKey : token));
            conn.setRequestProperty("Content-Type", "application/json");
            // The GET from the sync passes null and sends no body.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            // 4xx and 5xx bodies come from the error stream, which can be null and then leaves an
            // empty body.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                // Reads 4 KB at a time until the stream reports its end.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
                in.close();
            }
            String text = buf.toString("UTF-8");
            // Any status outside 200–299, including a 3xx read above, throws HttpError with the
            // body text.
            if (code / 100 != 2) {
                throw new HttpError(code, text);
            }
            return text;
        } finally {
            // Runs on success and on every throw, releasing the connection.
            conn.disconnect();
        }
    }
}
