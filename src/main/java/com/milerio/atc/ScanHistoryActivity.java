/*
 * Shows a tenant's transfer history from the local RackDatabase cache, with inbound records
 * labelled as returns and the rest as deliveries, filtered by a type pill and optionally by one
 * calendar day. onCreate wires the views and listeners, paints the pills, loads the cache, then
 * starts a network sync whose callback reloads the list only when data actually came from the
 * network. Every filter change ends in reloadFromLocalCache, which reads currentFilter, tenantId
 * and both epoch bounds and refills displayedRecords. HistoryAdapter renders rows from that same
 * list, and tapping a row opens a modal detail dialog built from the record.
 */
package com.milerio.atc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.milerio.atc.util.LocaleHelper;
import com.milerio.atc.util.TransferHistorySyncHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Tenant transaction history from the local cache, refreshed from Supabase when online.
 */
public class ScanHistoryActivity extends AppCompatActivity {

    /**
     * These keys are passed unchanged to getHistoryRecords as currentFilter and are compared with
     * it to decide which pill looks active.
     */
    private static final String FILTER_ALL = "all";
    private static final String FILTER_RETURN = "return";
    private static final String FILTER_DELIVERY = "delivery";

    private RackDatabase db;
    private String tenantId;
    private String currentFilter = FILTER_ALL;
    /**
     * Inclusive day bounds in epoch milliseconds; both null means no date restriction, and they
     * are always set together in onDateSet and cleared together by tapping the date chip.
     */
    private Long filterMinEpochMs = null;
    private Long filterMaxEpochMs = null;

    private TextView pillFilterAll;
    private TextView pillFilterReturn;
    private TextView pillFilterDelivery;
    private TextView tvActiveDateChip;
    private ListView lvHistory;
    private TextView tvHistoryEmpty;
    private HistoryAdapter adapter;
    /**
     * Single list instance cleared and refilled in place, shared by the adapter and the item click
     * handler, so a clicked position indexes the same record that row displays.
     */
    private final List<RackDatabase.HistoryRecord> displayedRecords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved language is applied before super.onCreate and setContentView so strings and
        // layouts loaded while the activity is created use that locale.
        String lang = LocaleHelper.getSavedLanguage(this);
        LocaleHelper.setLocale(this, lang);
        super.onCreate(savedInstanceState);

        // Window.setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.flat_navy_header));
        }

        setContentView(R.layout.activity_scan_history);

        db = new RackDatabase(this);
        // The tenant is resolved here and again in onResume, so a tenant change made while this
        // screen was in the background is used by the next reload.
        tenantId = TransferHistorySyncHelper.resolveEffectiveTenantId(this);
        ImageButton btnBack = findViewById(R.id.btnHistoryBack);
        ImageButton btnCalendar = findViewById(R.id.btnHistoryCalendar);
        pillFilterAll = findViewById(R.id.pillFilterAll);
        pillFilterReturn = findViewById(R.id.pillFilterReturn);
        pillFilterDelivery = findViewById(R.id.pillFilterDelivery);
        tvActiveDateChip = findViewById(R.id.tvActiveDateChip);
        lvHistory = findViewById(R.id.lvHistory);
        tvHistoryEmpty = findViewById(R.id.tvHistoryEmpty);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateFilterPicker();
            }
        });

        pillFilterAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTypeFilter(FILTER_ALL);
            }
        });
        pillFilterReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTypeFilter(FILTER_RETURN);
            }
        });
        pillFilterDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTypeFilter(FILTER_DELIVERY);
            }
        });

        // The date chip doubles as the clear button: tapping it drops both bounds, hides itself
        // and reloads with only the type filter still in force.
        tvActiveDateChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMinEpochMs = null;
                filterMaxEpochMs = null;
                tvActiveDateChip.setVisibility(View.GONE);
                reloadFromLocalCache();
            }
        });

        adapter = new HistoryAdapter();
        lvHistory.setAdapter(adapter);
        lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards the lookup so a position outside displayedRecords does not throw from
                // get.
                if (position >= 0 && position < displayedRecords.size()) {
                    showTransactionDetailDialog(displayedRecords.get(position));
                }
            }
        });

        // Pills are styled for the initial "all" filter and the cache is shown at once; the sync
        // may refresh the list later.
        updateFilterPillStyles();
        reloadFromLocalCache();
        syncLatestFromSupabaseIfOnline();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first launch the cache is read twice.
        tenantId = TransferHistorySyncHelper.resolveEffectiveTenantId(this);
        reloadFromLocalCache();
    }

    /**
     * Stores the filter, repaints all three pills so only the matching one is active, and reloads;
     * any date bounds stay as they were.
     */
    private void applyTypeFilter(String filter) {
        currentFilter = filter;
        updateFilterPillStyles();
        reloadFromLocalCache();
    }

    private void updateFilterPillStyles() {
        stylePill(pillFilterAll, FILTER_ALL.equals(currentFilter));
        stylePill(pillFilterReturn, FILTER_RETURN.equals(currentFilter));
        stylePill(pillFilterDelivery, FILTER_DELIVERY.equals(currentFilter));
    }

    private void stylePill(TextView tv, boolean active) {
        tv.setBackgroundResource(active ? R.drawable.bg_flat_filter_active : R.drawable.bg_flat_filter_inactive);
        tv.setTextColor(ContextCompat.getColor(this, active ? R.color.flat_surface_white : R.color.flat_text_secondary));
    }

    private void openDateFilterPicker() {
        // The picker opens on the currently filtered day if one is set, otherwise on today.
        final Calendar cal = Calendar.getInstance();
        if (filterMinEpochMs != null) {
            cal.setTimeInMillis(filterMinEpochMs);
        }
        DatePickerDialog dp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Calendar.getInstance starts at the current instant and set(year, month, day, h,
                // m, s) leaves milliseconds untouched, so they are set separately; picking 5 March
                // gives 00:00:00.000 to 23:59:59.999 local time, one whole day inclusive, and the
                // zero-based month from the picker matches Calendar's base.
                Calendar start = Calendar.getInstance();
                start.set(year, month, dayOfMonth, 0, 0, 0);
                start.set(Calendar.MILLISECOND, 0);
                Calendar end = Calendar.getInstance();
                end.set(year, month, dayOfMonth, 23, 59, 59);
                end.set(Calendar.MILLISECOND, 999);
                filterMinEpochMs = start.getTimeInMillis();
                filterMaxEpochMs = end.getTimeInMillis();
                // The chip text puts the chosen day, formatted dd/MM/yyyy, into the
                // history_clear_date string.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                tvActiveDateChip.setText(getString(R.string.history_clear_date, df.format(start.getTime())));
                tvActiveDateChip.setVisibility(View.VISIBLE);
                reloadFromLocalCache();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    private void reloadFromLocalCache() {
        // The query uses all four filter fields; an empty result shows the empty-state text
        // instead of relying on an empty list.
        List<RackDatabase.HistoryRecord> list = db.getHistoryRecords(tenantId, currentFilter, filterMinEpochMs, filterMaxEpochMs);
        displayedRecords.clear();
        displayedRecords.addAll(list);
        adapter.notifyDataSetChanged();
        boolean empty = displayedRecords.isEmpty();
        tvHistoryEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void syncLatestFromSupabaseIfOnline() {
        // Without a network the sync is skipped and the list stays cache-only.
        if (!TransferHistorySyncHelper.isNetworkAvailable(this)) {
            return;
        }
        TransferHistorySyncHelper.syncTenantHistoryFromSupabase(this, new TransferHistorySyncHelper.SyncCallback() {
            @Override
            public void onSyncCompleted(final boolean syncedFromNetwork) {
                // UI work is posted through runOnUiThread rather than assuming the callback's
                // thread; the reload is skipped when the activity is finishing or when nothing was
                // synced from the network.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && syncedFromNetwork) {
                            reloadFromLocalCache();
                        }
                    }
                });
            }
        });
    }

    private void showTransactionDetailDialog(final RackDatabase.HistoryRecord rec) {
        final Dialog dialog = new Dialog(this, R.style.FlatModalDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_status_popup);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView badge = dialog.findViewById(R.id.popup_status_badge);
        TextView titleTv = dialog.findViewById(R.id.popup_title);
        TextView msgTv = dialog.findViewById(R.id.popup_message);
        Button okBtn = dialog.findViewById(R.id.popup_ok_button);

        // Each popup view lookup may return null, so every use is null-checked.
        if (badge != null) {
            badge.setBackgroundResource(rec.inbound ? R.drawable.bg_flat_history_badge_return
                    : R.drawable.bg_flat_history_badge_delivery);
            // Inbound records get a down arrow in return colours, all others an up arrow in
            // delivery colours.
            badge.setText(rec.inbound ? "\u2193" : "\u2191");
            badge.setTextColor(ContextCompat.getColor(this,
                    rec.inbound ? R.color.flat_return_blue : R.color.flat_delivery_green));
        }
        if (titleTv != null) {
            titleTv.setText(getString(R.string.history_detail_title));
        }
        SimpleDateFormat detailFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        // A positive epochMs is formatted to the second; otherwise the stored eventTime string is
        // shown as is.
        String formattedDate = rec.epochMs > 0
                ? detailFmt.format(new Date(rec.epochMs))
                : rec.eventTime;
        // Missing document or location shows as "-" here, whereas a list row falls back from
        // document to location to a placeholder string.
        String doc = !TextUtils.isEmpty(rec.deliveryNo) ? rec.deliveryNo : "-";
        String loc = !TextUtils.isEmpty(rec.locationLabel) ? rec.locationLabel : "-";
        StringBuilder sb = new StringBuilder();
        sb.append(getString(rec.inbound ? R.string.history_filter_return : R.string.history_filter_delivery))
                .append("  \u00b7  ")
                .append(getString(R.string.confirm_items_count, rec.itemCount))
                .append("\n");
        sb.append(getString(R.string.confirm_label_delivery_no)).append(": ").append(doc).append("\n");
        sb.append(getString(R.string.confirm_label_location)).append(": ").append(loc).append("\n");
        sb.append(getString(R.string.complete_meta_datetime)).append(": ").append(formattedDate);
        if (!TextUtils.isEmpty(rec.vehicle)) {
            sb.append("\n").append(getString(R.string.confirm_label_vehicle)).append(": ").append(rec.vehicle);
        }
        if (!TextUtils.isEmpty(rec.driver)) {
            sb.append("\n").append(getString(R.string.confirm_label_driver)).append(": ").append(rec.driver);
        }
        if (!TextUtils.isEmpty(rec.remark)) {
            sb.append("\n").append(getString(R.string.confirm_label_remark)).append(": ").append(rec.remark);
        }
        // At most eight asset names are listed; with 11 names, 8 bullets are followed by "… +3". A
        // parse failure is swallowed, so the dialog still opens without the asset section.
        if (!TextUtils.isEmpty(rec.assetNamesJson)) {
            try {
                JSONArray arr = new JSONArray(rec.assetNamesJson);
                if (arr.length() > 0) {
                    sb.append("\n\n").append(getString(R.string.confirm_scanned_assets)).append(":\n");
                    int maxPreview = Math.min(arr.length(), 8);
                    for (int i = 0; i < maxPreview; i++) {
                        sb.append("\u2022 ").append(arr.optString(i)).append("\n");
                    }
                    if (arr.length() > maxPreview) {
                        sb.append("\u2026 +").append(arr.length() - maxPreview);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (msgTv != null) {
            msgTv.setGravity(Gravity.START);
            // trim drops the trailing newline the last bullet leaves when no overflow marker
            // follows.
            msgTv.setText(sb.toString().trim());
        }
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        // A transparent window background lets the layout's own shape show, the backdrop is dimmed
        // to 60 percent, and the width is 88 percent of the screen, so 1080 px gives (int) 950.4 =
        // 950 px.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.6f);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            w.setLayout((int) (dm.widthPixels * 0.88f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Reads displayedRecords from the enclosing activity directly; getItemId returns the position
     * because records carry no stable id used here.
     */
    private class HistoryAdapter extends BaseAdapter {

        /**
         * One formatter per adapter is reused for every row, with minute precision where the
         * detail dialog shows seconds.
         */
        private final SimpleDateFormat rowDateFmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

        @Override
        public int getCount() {
            return displayedRecords.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedRecords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;
            // A new row is inflated only when no recycled view is offered; its child lookups are
            // cached in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_scan_history, parent, false);
                h = new ViewHolder();
                h.badgeWrap = convertView.findViewById(R.id.historyBadgeWrap);
                h.badgeIcon = convertView.findViewById(R.id.imgHistoryBadgeIcon);
                h.tvType = convertView.findViewById(R.id.tvHistType);
                h.tvDocNo = convertView.findViewById(R.id.tvHistDocNo);
                h.tvTimestamp = convertView.findViewById(R.id.tvHistTimestamp);
                h.tvItemCount = convertView.findViewById(R.id.tvHistItemCount);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            RackDatabase.HistoryRecord r = displayedRecords.get(position);
            // Both branches set background, icon, tint and type text, so a recycled row never
            // keeps the previous record's look.
            if (r.inbound) {
                h.badgeWrap.setBackgroundResource(R.drawable.bg_flat_history_badge_return);
                h.badgeIcon.setImageResource(R.drawable.ic_return_box);
                h.badgeIcon.setColorFilter(ContextCompat.getColor(ScanHistoryActivity.this, R.color.flat_return_blue));
                h.tvType.setText(R.string.history_filter_return);
            } else {
                h.badgeWrap.setBackgroundResource(R.drawable.bg_flat_history_badge_delivery);
                h.badgeIcon.setImageResource(R.drawable.ic_delivery_box);
                h.badgeIcon.setColorFilter(ContextCompat.getColor(ScanHistoryActivity.this, R.color.flat_delivery_green));
                h.tvType.setText(R.string.history_filter_delivery);
            }

            String docLine;
            // The second line falls back from delivery number to location label to the
            // history_no_doc string.
            if (!TextUtils.isEmpty(r.deliveryNo)) {
                docLine = r.deliveryNo;
            } else if (!TextUtils.isEmpty(r.locationLabel)) {
                docLine = r.locationLabel;
            } else {
                docLine = getString(R.string.history_no_doc);
            }
            h.tvDocNo.setText(docLine);

            // Same rule as the dialog: a positive epochMs is formatted, otherwise the raw
            // eventTime is shown.
            String dateStr = r.epochMs > 0
                    ? rowDateFmt.format(new Date(r.epochMs))
                    : r.eventTime;
            h.tvTimestamp.setText(dateStr);
            h.tvItemCount.setText(getString(R.string.confirm_items_count, r.itemCount));
            return convertView;
        }

        /**
         * Per-row cache of child views, stored as the row view's tag.
         */
        class ViewHolder {
            FrameLayout badgeWrap;
            ImageView badgeIcon;
            TextView tvType;
            TextView tvDocNo;
            TextView tvTimestamp;
            TextView tvItemCount;
        }
    }
}
