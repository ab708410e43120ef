/*
 * Runs the scan screen, StockActivity, for return and delivery against a local Supabase server and
 * the RFID driver's tag field. setUp signs in, syncs the tenant's three assets into the local
 * store, grants storage access and puts two of those assets' tags in range. open builds the screen
 * with a workflow_type extra and waits for the module's progress dialog to close. Tests scan with
 * key 260 or the toggle button, move through confirm and complete, then check the server's
 * transfer_events row and local history. tearDown destroys the controller, so each test must call
 * open.
 */
package com.milerio.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.example.rfid.driver.RfidDriver;

import com.milerio.atc.event.GetRFIDThread;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import realid.rfidlib.MyLib;

import supabase.SupabaseServer;

/** Return and delivery on the scan screen, with the reader's driver stand-in and Supabase's. */
@RunWith(RobolectricTestRunner.class)
public class ScanWorkflowTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SupabaseServer server;
    /**
     * Kept so that tearDown can take the screen through pause, stop and destroy.
     */
    private ActivityController<StockActivity> controller;
    private StockActivity stock;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn("somchai", "north-pass");
        // The sync returns how many assets it stored; three are expected for this tenant.
        assertEquals(3, TagsDBFragment.syncAssets(app));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        RfidDriver.clearField();
        RfidDriver.putTagInField("E28011700000020A0000A001", "E2003412B802011000000001", "", -52);
        // Two tags with different signal strengths; the third synced asset stays out of range.
        RfidDriver.putTagInField("E28011700000020A0000A003", "E2003412B802011000000003", "", -61);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private void open(String workflow) {
        Intent intent = new Intent(app, StockActivity.class).putExtra("workflow_type", workflow);
        controller = Robolectric.buildActivity(StockActivity.class, intent).setup();
        stock = controller.get();
        // The progress dialog shown while the module starts closes once module info is read.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    private String text(int id) {
        return ((TextView) stock.findViewById(id)).getText().toString();
    }

    private void scanUntil(int tags) {
        // Tags arrive from a background scan, so this polls until the list's row count equals the
        // expected number.
        TestSupport.waitFor(() -> ((ListView) stock.findViewById(R.id.lvScanTags)).getCount() == tags);
    }

    private JSONObject lastServerEvent() {
        // Takes the last stored row of transfer_events, which each test reads after its own
        // submit.
        List<JSONObject> events = server.rows("transfer_events");
        return events.get(events.size() - 1);
    }

    @Test
    public void returnIsScannedConfirmedAndSubmitted() throws Exception {
        open("return");
        assertEquals("Return scan", text(R.id.tvSubHeaderTitle));
        // Holding key 260 down keeps the scan running until the matching key-up.
        stock.onKeyDown(260, new KeyEvent(KeyEvent.ACTION_DOWN, 260));
        scanUntil(2);
        stock.onKeyUp(260, new KeyEvent(KeyEvent.ACTION_UP, 260));
        assertEquals("2 items", text(R.id.tvScanCount));
        // A known tag shows the asset name above its EPC.
        assertEquals("Steel Rack N-001\nE28011700000020A0000A001",
                ((ListView) stock.findViewById(R.id.lvScanTags)).getAdapter().getItem(0));

        stock.findViewById(R.id.btnScanNext).performClick();
        assertEquals(View.VISIBLE, stock.findViewById(R.id.confirmStep).getVisibility());
        assertEquals(View.VISIBLE, stock.findViewById(R.id.btnSubBack).getVisibility());
        // Back on the confirm step returns to the scan list with the tags kept, so Next can move
        // on again.
        stock.onBackPressed();
        assertEquals("back from confirm returns to the list", View.VISIBLE, stock.findViewById(R.id.scanStep).getVisibility());
        stock.findViewById(R.id.btnScanNext).performClick();

        ((EditText) stock.findViewById(R.id.etDeliveryNo)).setText("RT-77");
        ((EditText) stock.findViewById(R.id.etDriver)).setText("Prasert");
        stock.findViewById(R.id.btnConfirmSubmit).performClick();
        // The complete step appears only once the background submit is done.
        TestSupport.waitFor(() -> stock.findViewById(R.id.completeStep).getVisibility() == View.VISIBLE);
        String summary = text(R.id.tvCompleteSummary);
        assertTrue(summary, summary.startsWith("Return  ·  2 items\nDelivery no.: RT-77\nLocation: Sunfood Co.\nDate & time: "));

        JSONObject event = lastServerEvent();
        assertEquals("RT-77", event.getString("delivery_no"));
        // A return is inbound, from the customer's id to the tenant's, with asset ids in list
        // order.
        assertTrue(event.getBoolean("inbound"));
        assertEquals("cust-sunfood", event.getString("origin_id"));
        assertEquals("tenant-north", event.getString("destination_id"));
        assertEquals("somchai", event.getString("operated_by"));
        assertEquals("[\"asset-n-001\",\"asset-n-003\"]", event.getJSONArray("asset_ids").toString());
        RackDatabase.HistoryRecord local = new RackDatabase(app).getHistoryRecords("tenant-north", "return", null, null).get(0);
        // The local copy's event id starts with local_ and counts the same 2 items.
        assertTrue(local.eventId.startsWith("local_"));
        assertEquals(2, local.itemCount);

        // Back from the complete step starts a fresh, empty scan; a second back leaves the screen.
        stock.onBackPressed();
        assertEquals("a new scan starts empty", "0 items", text(R.id.tvScanCount));
        stock.onBackPressed();
        assertTrue(stock.isFinishing());
    }

    @Test
    public void deliveryGoesFromTheTenantToTheChosenCustomer() throws Exception {
        open("delivery");
        assertEquals("Delivery scan", text(R.id.tvSubHeaderTitle));
        // The toggle starts a scan and relabels itself Stop scan; the second click stops it.
        stock.findViewById(R.id.btnScanToggle).performClick();
        assertEquals("Stop scan", text(R.id.btnScanToggle));
        scanUntil(2);
        stock.findViewById(R.id.btnScanToggle).performClick();
        stock.findViewById(R.id.btnScanNext).performClick();
        ((android.widget.Spinner) stock.findViewById(R.id.spLocation)).setSelection(1);
        stock.findViewById(R.id.btnConfirmSubmit).performClick();
        TestSupport.waitFor(() -> stock.findViewById(R.id.completeStep).getVisibility() == View.VISIBLE);

        JSONObject event = lastServerEvent();
        // A delivery is outbound, from the tenant to the chosen customer, and the customer's label
        // is sent too.
        assertFalse(event.getBoolean("inbound"));
        assertEquals("tenant-north", event.getString("origin_id"));
        assertEquals("cust-metro", event.getString("destination_id"));
        assertEquals("Metro Mart", event.getString("location_label"));
        // Counting only local_ records shows that this submit added exactly one delivery to local
        // history.
        assertEquals(1, new RackDatabase(app).getHistoryRecords("tenant-north", "delivery", null, null).stream()
                .filter(r -> r.eventId.startsWith("local_")).count());
    }

    /** A reader that records the calls that the scan screen's receivers make. */
    static class RecordingReader extends MyLib {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public boolean powerTransmitted(int power) {
            calls.add("transmit " + power);
            return super.powerTransmitted(power);
        }

        @Override
        public boolean powerOff() {
            calls.add("off");
            return super.powerOff();
        }

        @Override
        public boolean powerOn() {
            calls.add("on");
            return super.powerOn();
        }

        @Override
        public boolean startInventoryTag() {
            calls.add("start");
            return super.startInventoryTag();
        }
    }

    /**
     * Idling the main looper runs the receivers before the test checks their effects.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readerEventsOnTheScanScreen() {
        // Both values are stored before open, so the screen reads them as it starts; the assert
        // below shows the saved power applied.
        app.getSharedPreferences("uhf_settings", Context.MODE_PRIVATE).edit().putInt("saved_power", 18).commit();
        Settings.System.putInt(app.getContentResolver(), "idata_uhf_service_state", 0);
        open("return");
        // The screen registers its receivers after it starts, so the test waits for the
        // power-supply one before sending anything.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("com.idata.uhf.power.supply")));
        assertEquals("the saved power preset", 18, MyApp.getMyApp().getUhfMangerImpl().powerGet());
        RecordingReader reader = new RecordingReader();
        // Powered on and cleared before the swap, so calls holds only what the receivers do.
        reader.powerOn();
        reader.calls.clear();
        MyApp.getMyApp().setUhfMangerImpl(reader);

        // Three battery levels lead to just two power changes, 40 then 25, so one of the levels
        // leaves the power as it was.
        for (int level : new int[]{38, 20, 30}) {
            broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
        }
        assertEquals(Arrays.asList("transmit 40", "transmit 25"), reader.calls);

        // Session status 0 raises a dialog; status 8 with battery mode 2 then brings the
        // powered-on toast.
        broadcast(new Intent("android.intent.extra.EMSH_STATUS").putExtra("SessionStatus", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        broadcast(new Intent("android.intent.extra.EMSH_STATUS").putExtra("SessionStatus", 8).putExtra("BatteryPowerMode", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reader powered on", ShadowToast.getTextOfLatestToast());

        stock.findViewById(R.id.btnScanToggle).performClick();
        reader.calls.clear();
        // With a scan running, a power-supply broadcast makes the screen turn the reader off and
        // on and restart the inventory, while the scan thread keeps posting.
        broadcast(new Intent("com.idata.uhf.power.supply").putExtra("uhfPowerSupply", 1));
        TestSupport.waitFor(() -> reader.calls.contains("start"));
        assertEquals(Arrays.asList("off", "on", "start"), reader.calls);
        assertTrue("the scan goes on", GetRFIDThread.getInstance().isIfPostMsg());
    }

    @Test
    public void onlyUnknownTagsCannotBeSubmitted() {
        // Only an unknown tag is in range, so the scan holds no known asset.
        RfidDriver.clearField();
        RfidDriver.putTagInField("E28011700000020A0000B001", "E2003412B802011000000009", "", -50);
        open("return");
        stock.findViewById(R.id.btnScanToggle).performClick();
        scanUntil(1);
        assertEquals("Unknown tag\nE28011700000020A0000B001",
                ((ListView) stock.findViewById(R.id.lvScanTags)).getAdapter().getItem(0));
        // Next is refused with a toast, and the screen stays on the scan step.
        stock.findViewById(R.id.btnScanNext).performClick();
        assertEquals("Scan at least one known asset first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, stock.findViewById(R.id.scanStep).getVisibility());
    }
}
