package com.milerio.atc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.milerio.atc.util.MLog;
import com.milerio.atc.util.ThreadUtil;
import com.milerio.atc.util.TransferHistorySyncHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Downloads the signed-in tenant's assets from Supabase into the rack table that the scan screens
 * look tags up in. The old rows are replaced only once the download has succeeded.
 */
public class TagsDBFragment extends DialogFragment {

    private TextView tvStatus;
    private ProgressBar progress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FlatModalDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tags_db, container, false);
        tvStatus = v.findViewById(R.id.tvTagsDbStatus);
        progress = v.findViewById(R.id.pbTagsDb);
        v.findViewById(R.id.btnTagsDbClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        startSync(requireContext().getApplicationContext());
        return v;
    }

    private void startSync(final Context app) {
        if (!TransferHistorySyncHelper.isNetworkAvailable(app)) {
            showResult(getString(R.string.tags_db_offline));
            return;
        }
        tvStatus.setText(R.string.tags_db_syncing);
        ThreadUtil.getInstance().getExService().execute(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    message = app.getString(R.string.tags_db_done, syncAssets(app));
                } catch (TransferHistorySyncHelper.HttpError e) {
                    if (e.code == 401) {
                        new PrefManager(app).deleteLoginDetails();
                    }
                    message = app.getString(R.string.tags_db_failed);
                } catch (Exception e) {
                    MLog.e("asset sync failed: " + e);
                    message = app.getString(R.string.tags_db_failed);
                }
                final String result = message;
                progress.post(new Runnable() {
                    @Override
                    public void run() {
                        showResult(result);
                    }
                });
            }
        });
    }

    private void showResult(String message) {
        progress.setVisibility(View.GONE);
        tvStatus.setText(message);
    }

    /**
     * Fetches the tenant's assets and the tenant names, then replaces the rack table in one
     * transaction. Returns the new row count.
     */
    static int syncAssets(Context context) throws Exception {
        String tenantId = new PrefManager(context).getPrefValue(PrefManager.KEY_TENANT_ID);
        JSONArray assets = new JSONArray(TransferHistorySyncHelper.request(context, "GET",
                "/rest/v1/assets?tenant_id=eq." + URLEncoder.encode(tenantId, "UTF-8") + "&order=asset_name.asc", null));
        JSONArray tenants = new JSONArray(TransferHistorySyncHelper.request(context, "GET", "/rest/v1/tenants", null));

        RackDatabase db = new RackDatabase(context);
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.beginTransaction();
        try {
            db.clearRackTable();
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.getJSONObject(i);
                db.insertRackData(a.optString("asset_id"), a.optString("asset_name"), a.optString("tag_id"),
                        a.optString("tenant_id"), a.optString("tenant_name"), a.optString("category_id"),
                        a.optString("category_name"), jsonArrayText(a, "customer_ids"),
                        jsonArrayText(a, "customer_names"), jsonArrayText(a, "customer_metadata"));
            }
            for (int i = 0; i < tenants.length(); i++) {
                JSONObject t = tenants.getJSONObject(i);
                db.cacheTenantName(t.optString("id"), t.optString("name"));
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
        int count = db.getRackCount();
        db.close();
        return count;
    }

    private static String jsonArrayText(JSONObject row, String key) {
        JSONArray arr = row.optJSONArray(key);
        return arr != null ? arr.toString() : "[]";
    }
}
