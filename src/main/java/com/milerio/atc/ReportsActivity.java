/*
 * Builds a transfer-history report for the effective tenant: headline counts plus per-location and
 * per-date breakdowns, limited to a period the user picks. onCreate applies the saved language,
 * binds the views, wires the four period pills to selectPeriod, renders from the local
 * RackDatabase, and then starts a network sync that renders again when it brings new data. The
 * shared state is currentPeriod, which computeMinEpochForPeriod turns into a lower time bound for
 * the query, and tenantId, which scopes every query. Each render recomputes all totals and
 * rebuilds the breakdown rows from scratch.
 */
package com.milerio.atc;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.milerio.atc.util.LocaleHelper;
import com.milerio.atc.util.TransferHistorySyncHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportsActivity extends AppCompatActivity {

    /**
     * Period codes stored in currentPeriod; the code only compares them for equality, so their
     * numeric values carry no meaning beyond being distinct.
     */
    private static final int PERIOD_TODAY = 0;
    private static final int PERIOD_7D = 1;
    private static final int PERIOD_30D = 2;
    private static final int PERIOD_ALL = 3;

    private RackDatabase db;
    private String tenantId;
    private Typeface kanitMedium;

    private TextView pillPeriodToday;
    private TextView pillPeriod7d;
    private TextView pillPeriod30d;
    private TextView pillPeriodAll;

    private TextView tvKpiTxCount;
    private TextView tvKpiAssetsCount;
    private TextView tvKpiReturnAssets;
    private TextView tvKpiReturnTx;
    private TextView tvKpiDeliveryAssets;
    private TextView tvKpiDeliveryTx;

    private LinearLayout containerByLocation;
    private LinearLayout containerByDate;

    /**
     * Starts at PERIOD_ALL, so the first render has no lower time bound and the "all" pill is
     * highlighted.
     */
    private int currentPeriod = PERIOD_ALL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is set before super.onCreate and setContentView, so the layout and every
        // getString call below resolve after it has been applied.
        String lang = LocaleHelper.getSavedLanguage(this);
        LocaleHelper.setLocale(this, lang);

        super.onCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from API 21 (Lollipop), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.flat_navy_header));
        }
        setContentView(R.layout.activity_reports);

        db = new RackDatabase(this);
        tenantId = TransferHistorySyncHelper.resolveEffectiveTenantId(this);
        kanitMedium = ResourcesCompat.getFont(this, R.font.kanit_medium);

        ImageButton btnBack = findViewById(R.id.btnReportsBack);
        ImageButton btnHome = findViewById(R.id.btnReportsHome);
        // Back and home both just close this screen, so one listener serves both buttons.
        View.OnClickListener closeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        btnBack.setOnClickListener(closeClick);
        btnHome.setOnClickListener(closeClick);

        pillPeriodToday = findViewById(R.id.pillPeriodToday);
        pillPeriod7d = findViewById(R.id.pillPeriod7d);
        pillPeriod30d = findViewById(R.id.pillPeriod30d);
        pillPeriodAll = findViewById(R.id.pillPeriodAll);

        tvKpiTxCount = findViewById(R.id.tvKpiTxCount);
        tvKpiAssetsCount = findViewById(R.id.tvKpiAssetsCount);
        tvKpiReturnAssets = findViewById(R.id.tvKpiReturnAssets);
        tvKpiReturnTx = findViewById(R.id.tvKpiReturnTx);
        tvKpiDeliveryAssets = findViewById(R.id.tvKpiDeliveryAssets);
        tvKpiDeliveryTx = findViewById(R.id.tvKpiDeliveryTx);

        containerByLocation = findViewById(R.id.containerByLocation);
        containerByDate = findViewById(R.id.containerByDate);

        pillPeriodToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriod(PERIOD_TODAY);
            }
        });
        pillPeriod7d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriod(PERIOD_7D);
            }
        });
        pillPeriod30d.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriod(PERIOD_30D);
            }
        });
        pillPeriodAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPeriod(PERIOD_ALL);
            }
        });

        // Pills are styled and the local data rendered first so the screen fills without waiting
        // on the network; the sync may then render a second time.
        updatePeriodPillStyles();
        computeAndRenderReport();
        syncLatestFromSupabaseIfOnline();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tenant is resolved again on every resume and the report rebuilt, so a first launch
        // renders twice (once in onCreate, once here).
        tenantId = TransferHistorySyncHelper.resolveEffectiveTenantId(this);
        computeAndRenderReport();
    }

    /**
     * Single entry point for a pill tap: it stores the choice, restyles all four pills and re-runs
     * the query with the new bound.
     */
    private void selectPeriod(int period) {
        currentPeriod = period;
        updatePeriodPillStyles();
        computeAndRenderReport();
    }

    private void updatePeriodPillStyles() {
        stylePill(pillPeriodToday, currentPeriod == PERIOD_TODAY);
        stylePill(pillPeriod7d, currentPeriod == PERIOD_7D);
        stylePill(pillPeriod30d, currentPeriod == PERIOD_30D);
        stylePill(pillPeriodAll, currentPeriod == PERIOD_ALL);
    }

    /**
     * Exactly one pill is active at a time, because updatePeriodPillStyles passes true only for
     * the one matching currentPeriod.
     */
    private void stylePill(TextView tv, boolean active) {
        tv.setBackgroundResource(active ? R.drawable.bg_flat_filter_active : R.drawable.bg_flat_filter_inactive);
        tv.setTextColor(ContextCompat.getColor(this, active ? R.color.flat_surface_white : R.color.flat_text_secondary));
    }

    // Start of the selected period (local midnight), or null for no lower bound.
    private Long computeMinEpochForPeriod() {
        if (currentPeriod == PERIOD_ALL) {
            return null;
        }
        // Calendar.getInstance uses the device's default time zone, so "midnight" is local
        // midnight.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The offsets count today as day one: PERIOD_7D goes back 6 days, so on the 10th the bound
        // is midnight of the 4th, covering seven calendar days. PERIOD_30D likewise spans 30 days,
        // and PERIOD_TODAY keeps offset 0.
        if (currentPeriod == PERIOD_7D) {
            c.add(Calendar.DAY_OF_YEAR, -6);
        } else if (currentPeriod == PERIOD_30D) {
            c.add(Calendar.DAY_OF_YEAR, -29);
        }
        return c.getTimeInMillis();
    }

    private void computeAndRenderReport() {
        Long minEpoch = computeMinEpochForPeriod();
        // A null minEpoch passes no lower bound, which is how PERIOD_ALL returns the whole
        // history.
        List<RackDatabase.HistoryRecord> records = db.getHistoryRecords(tenantId, "all", minEpoch, null);

        int totalTx = records.size();
        int totalAssets = 0;
        int returnTx = 0;
        int returnAssets = 0;
        int deliveryTx = 0;
        int deliveryAssets = 0;

        // LinkedHashMap keeps keys in first-seen order, so breakdown rows appear in the order the
        // query returned the records, not sorted by name or date.
        Map<String, BucketStats> byLocation = new LinkedHashMap<>();
        Map<String, BucketStats> byDate = new LinkedHashMap<>();

        // A fresh formatter per render; it is used only on this thread inside the loop.
        SimpleDateFormat dayFmt = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        for (RackDatabase.HistoryRecord r : records) {
            // A negative itemCount is clamped to 0, so such a record still counts as a transaction
            // but adds no assets.
            int count = Math.max(0, r.itemCount);
            totalAssets += count;
            // Every record falls into exactly one side: inbound counts as a return and anything
            // else as a delivery, so returnTx + deliveryTx always equals totalTx.
            if (r.inbound) {
                returnTx++;
                returnAssets += count;
            } else {
                deliveryTx++;
                deliveryAssets += count;
            }

            // Records with a null or empty location label all share one bucket, keyed by the
            // localized unknown-location string.
            String locKey = (!TextUtils.isEmpty(r.locationLabel))
                    ? r.locationLabel
                    : getString(R.string.reports_unknown_location);
            BucketStats locBucket = byLocation.get(locKey);
            if (locBucket == null) {
                locBucket = new BucketStats();
                byLocation.put(locKey, locBucket);
            }
            if (r.inbound) {
                locBucket.returnAssets += count;
            } else {
                locBucket.deliveryAssets += count;
            }
            locBucket.totalAssets += count;

            String dateKey;
            // The date key prefers epochMs, formatted as dd/MM/yyyy in local time. Failing that,
            // it takes the first 10 characters of eventTime as they are. Otherwise it uses "-".
            // Keys are compared as plain strings, so a date from each source only merges into one
            // row if the texts match exactly.
            if (r.epochMs > 0) {
                dateKey = dayFmt.format(new Date(r.epochMs));
            } else if (!TextUtils.isEmpty(r.eventTime) && r.eventTime.length() >= 10) {
                dateKey = r.eventTime.substring(0, 10);
            } else {
                dateKey = "-";
            }
            BucketStats dateBucket = byDate.get(dateKey);
            if (dateBucket == null) {
                dateBucket = new BucketStats();
                byDate.put(dateKey, dateBucket);
            }
            if (r.inbound) {
                dateBucket.returnAssets += count;
            } else {
                dateBucket.deliveryAssets += count;
            }
            dateBucket.totalAssets += count;
        }

        // The top two counts are shown as bare numbers, while the other four go through format
        // strings that take the count as an argument.
        tvKpiTxCount.setText(String.valueOf(totalTx));
        tvKpiAssetsCount.setText(String.valueOf(totalAssets));
        tvKpiReturnAssets.setText(getString(R.string.confirm_items_count, returnAssets));
        tvKpiReturnTx.setText(getString(R.string.reports_kpi_return_tx, returnTx));
        tvKpiDeliveryAssets.setText(getString(R.string.confirm_items_count, deliveryAssets));
        tvKpiDeliveryTx.setText(getString(R.string.reports_kpi_delivery_tx, deliveryTx));

        populateBreakdownContainer(containerByLocation, byLocation);
        populateBreakdownContainer(containerByDate, byDate);
    }

    private void populateBreakdownContainer(LinearLayout container, Map<String, BucketStats> data) {
        // Clearing first keeps repeated renders (period change, resume, sync) from stacking old
        // rows under new ones.
        container.removeAllViews();

        // An empty map, meaning no records in the period, yields a single centered placeholder
        // instead of rows.
        if (data.isEmpty()) {
            TextView emptyTv = new TextView(this);
            emptyTv.setText(R.string.reports_empty);
            emptyTv.setTextColor(ContextCompat.getColor(this, R.color.flat_text_muted));
            emptyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            if (kanitMedium != null) {
                emptyTv.setTypeface(kanitMedium);
            }
            int pad = dp(14);
            emptyTv.setPadding(0, pad, 0, pad);
            emptyTv.setGravity(Gravity.CENTER);
            container.addView(emptyTv);
            return;
        }

        // idx counts rows already added so a divider goes only between rows: 3 buckets produce 3
        // rows and 2 dividers, and a single bucket gets none.
        int idx = 0;
        int totalRows = data.size();
        for (Map.Entry<String, BucketStats> entry : data.entrySet()) {
            BucketStats stats = entry.getValue();

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(9), 0, dp(9));

            LinearLayout leftCol = new LinearLayout(this);
            leftCol.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the label column take all space left over after the
            // badge, which keeps its own width.
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            leftParams.setMarginEnd(dp(8));
            leftCol.setLayoutParams(leftParams);

            TextView titleTv = new TextView(this);
            titleTv.setText(entry.getKey());
            titleTv.setTextColor(ContextCompat.getColor(this, R.color.flat_text_primary));
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            // The font lookup can yield null, so each text view keeps its default typeface in that
            // case.
            if (kanitMedium != null) {
                titleTv.setTypeface(kanitMedium, Typeface.BOLD);
            }

            TextView subTv = new TextView(this);
            // The secondary line shows the bucket's return and delivery asset counts, and the
            // badge below shows their sum.
            subTv.setText(getString(R.string.reports_row_in_out, stats.returnAssets, stats.deliveryAssets));
            subTv.setTextColor(ContextCompat.getColor(this, R.color.flat_text_secondary));
            subTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            if (kanitMedium != null) {
                subTv.setTypeface(kanitMedium);
            }

            leftCol.addView(titleTv);
            leftCol.addView(subTv);

            TextView badgeTv = new TextView(this);
            badgeTv.setText(getString(R.string.confirm_items_count, stats.totalAssets));
            badgeTv.setTextColor(ContextCompat.getColor(this, R.color.flat_navy_header));
            badgeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            if (kanitMedium != null) {
                badgeTv.setTypeface(kanitMedium, Typeface.BOLD);
            }
            badgeTv.setBackgroundResource(R.drawable.bg_flat_power_pill);
            badgeTv.setPadding(dp(9), dp(3), dp(9), dp(3));

            row.addView(leftCol);
            row.addView(badgeTv);
            container.addView(row);

            idx++;
            if (idx < totalRows) {
                View divider = new View(this);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.flat_row_divider));
                container.addView(divider);
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel: at density
     * 2.75, dp(9) = round(24.75) = 25.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private void syncLatestFromSupabaseIfOnline() {
        // Offline, no sync is attempted and the screen keeps showing the local data.
        if (!TransferHistorySyncHelper.isNetworkAvailable(this)) {
            return;
        }
        TransferHistorySyncHelper.syncTenantHistoryFromSupabase(
                this,
                new TransferHistorySyncHelper.SyncCallback() {
                    @Override
                    public void onSyncCompleted(boolean syncedFromNetwork) {
                        // The thread the callback arrives on is not assumed, so the view work is
                        // posted to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may have closed while the sync ran, so a finishing
                                // activity skips touching its views.
                                if (isFinishing()) {
                                    return;
                                }
                                // A render is repeated only when the sync reports that data came
                                // from the network; otherwise the local rows are already current.
                                if (syncedFromNetwork) {
                                    computeAndRenderReport();
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Per-key accumulator for one location or date row. The loop adds each record's count to
     * totalAssets and to exactly one of the other two fields, so totalAssets always equals
     * returnAssets + deliveryAssets.
     */
    private static class BucketStats {
        int returnAssets = 0;
        int deliveryAssets = 0;
        int totalAssets = 0;
    }
}
