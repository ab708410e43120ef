/*
 * Fills the local history cache for a signed-in tenant and checks what the history list and
 * reports screens derive from it. setUp cuts the network, saves a login for tenant-north and
 * inserts four records. They are a 40-day-old return of 3 items, a 3-day-old delivery of 2, a
 * delivery from now of 4 with no document or location, and another tenant's return that no screen
 * may show. The tests trace counts, newest-first order, type and date filters, the detail dialog
 * and per-period totals back to these records.
 */
package com.milerio.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Scan history and reports over the local history cache (offline, so no sync replaces it). */
@RunWith(RobolectricTestRunner.class)
public class HistoryReportsTest {
    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Done in setUp, before any screen is built, so every test starts offline.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new PrefManager(app).saveLoginDetails("somchai", "tenant-north", "", "token");
        RackDatabase db = new RackDatabase(app);
        long now = System.currentTimeMillis();
        // Times are relative to now, so the 7-day and Today periods select the same records
        // whenever the test runs.
        db.insertHistoryRecord(record("evt-1", "tenant-north", true, "RT-1", "Sunfood Co.", 3, now - 40 * DAY));
        db.insertHistoryRecord(record("evt-2", "tenant-north", false, "DO-2", "Metro Mart", 2, now - 3 * DAY));
        db.insertHistoryRecord(record("evt-3", "tenant-north", false, "", "", 4, now));
        // Same moment as evt-3 but for tenant-south; every count below leaves it out.
        db.insertHistoryRecord(record("evt-4", "tenant-south", true, "RT-S", "Harbour Foods", 5, now));
    }

    private static RackDatabase.HistoryRecord record(String id, String tenant, boolean inbound, String doc,
                                                     String location, int items, long epochMs) {
        // Every record gets the same single asset name, which the detail dialog lists.
        RackDatabase.HistoryRecord r = new RackDatabase.HistoryRecord();
        r.eventId = id;
        r.tenantId = tenant;
        r.inbound = inbound;
        r.deliveryNo = doc;
        r.locationLabel = location;
        r.itemCount = items;
        r.epochMs = epochMs;
        r.assetNamesJson = "[\"Steel Rack N-001\"]";
        return r;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position) {
        // Builds the row straight from the adapter and joins type, document number and item count
        // with |, e.g. Return|RT-1|3 items.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.tvHistType) + "|" + text(row, R.id.tvHistDocNo) + "|" + text(row, R.id.tvHistItemCount);
    }

    @Test
    public void historyListsTheTenantsTransfersNewestFirstWithFiltersAndDetail() {
        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.lvHistory);
        // Three, not four, because the other tenant's record is left out; newest first puts evt-3
        // at 0, with its empty document shown as No delivery no., and the 40-day-old return at 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Delivery|No delivery no.|4 items", row(list, 0));
        assertEquals("Return|RT-1|3 items", row(list, 2));

        // The delivery filter keeps evt-2 and evt-3; the return filter then keeps evt-1 alone.
        history.findViewById(R.id.pillFilterDelivery).performClick();
        assertEquals(2, list.getAdapter().getCount());
        history.findViewById(R.id.pillFilterReturn).performClick();
        assertEquals(1, list.getAdapter().getCount());

        // Item 0 of the return-filtered list is evt-1, whose detail opens in a dialog.
        shadowOf(list).performItemClick(0);
        Dialog detail = ShadowDialog.getLatestDialog();
        String message = text(detail.getWindow().getDecorView(), R.id.popup_message);
        assertTrue(message, message.startsWith("Return  ·  3 items\nDelivery no.: RT-1\nLocation: Sunfood Co."));
        assertTrue(message, message.endsWith("Scanned assets:\n• Steel Rack N-001"));
    }

    @Test
    public void aPickedDateFiltersUntilTheChipClearsIt() {
        ScanHistoryActivity history = Robolectric.buildActivity(ScanHistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.lvHistory);
        history.findViewById(R.id.btnHistoryCalendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so this is 1 January 2001, a day on which none of the records
        // falls.
        picker.updateDate(2001, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted before the list is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.tvHistoryEmpty).getVisibility());
        assertEquals("01/01/2001 ✕", text(history.getWindow().getDecorView(), R.id.tvActiveDateChip));

        // Clicking the chip drops the date filter and brings all three records back.
        history.findViewById(R.id.tvActiveDateChip).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, history.findViewById(R.id.tvHistoryEmpty).getVisibility());
    }

    @Test
    public void reportsCountTransfersAndAssetsPerPeriod() {
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        View root = reports.getWindow().getDecorView();
        // The default period takes in all three records: 3 transfers, 3 + 2 + 4 = 9 assets, 3 of
        // them returned and 2 delivered. By location there are three rows with a divider between
        // each pair, so 5 children.
        assertEquals("3", text(root, R.id.tvKpiTxCount));
        assertEquals("9", text(root, R.id.tvKpiAssetsCount));
        assertEquals("3 items", text(root, R.id.tvKpiReturnAssets));
        assertEquals("2 delivery transfers", text(root, R.id.tvKpiDeliveryTx));
        LinearLayout byLocation = reports.findViewById(R.id.containerByLocation);
        assertEquals("3 locations with 2 dividers", 5, byLocation.getChildCount());

        reports.findViewById(R.id.pillPeriod7d).performClick();
        // Seven days keep evt-2 and evt-3: 2 transfers and 2 + 4 = 6 assets.
        assertEquals("2", text(root, R.id.tvKpiTxCount));
        assertEquals("6", text(root, R.id.tvKpiAssetsCount));

        // The test expects this call with null to leave none of tenant-north's cached records,
        // since evt-3, stamped now, would otherwise count under Today.
        new RackDatabase(app).replaceTenantServerHistory("tenant-north", null);
        reports.findViewById(R.id.pillPeriodToday).performClick();
        assertEquals("0", text(root, R.id.tvKpiTxCount));
        assertEquals("No transfers in this period",
                ((TextView) ((LinearLayout) reports.findViewById(R.id.containerByDate)).getChildAt(0)).getText().toString());
    }
}
