/*
 * Checks how the app pulls tenant data from a local Supabase server: the rack asset table synced
 * from the settings dialog, and the transfer history synced through TransferHistorySyncHelper.
 * Each test gets a fresh server and a real sign-in as somchai, then reads the results back through
 * its own RackDatabase. Restarting the server ends the session, so the next request is refused.
 * The tests use that refusal to show that a failed sync keeps the cached rows and clears the
 * login, and they switch the network off to show the offline path.
 */
package com.milerio.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.milerio.atc.util.TransferHistorySyncHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import supabase.SupabaseServer;

/** Asset database and history sync with the Supabase stand-in, and what a 401 does. */
@RunWith(RobolectricTestRunner.class)
public class SupabaseSyncTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opened on the application context, and it reads back the rows that the activity and the sync
     * helper write.
     */
    private final RackDatabase db = new RackDatabase(app);
    private SupabaseServer server;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the sign-in, because the sign-in request goes to it.
        server = TestSupport.startServer();
        TestSupport.signIn("somchai", "north-pass");
    }

    @After
    public void tearDown() {
        // Stopping frees the fixed default port for the next test's server.
        server.stop();
    }

    /** Ends every session, as a restart of the back end does. */
    private void restartServer() throws Exception {
        server.stop();
        server = TestSupport.startServer();
    }

    private boolean syncHistory() throws InterruptedException {
        // The sync reports its result through a callback, and a blocking queue hands that Boolean
        // over to the test thread whatever thread runs the callback.
        LinkedBlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
        TransferHistorySyncHelper.syncTenantHistoryFromSupabase(app, done::add);
        // poll gives null after 15 seconds without a result, and the next line turns that into a
        // named failure instead of a NullPointerException on unboxing.
        Boolean result = done.poll(15, TimeUnit.SECONDS);
        assertTrue("sync finished", result != null);
        return result;
    }

    private String openAssetSync(SelectMainActivity home) {
        home.findViewById(R.id.btnHomeSettings).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("flat_settings_dialog") != null);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("flat_settings_dialog"))
                .requireView().findViewById(R.id.rowSyncDatabase).performClick();
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("tags_db_fragment") != null);
        TextView status = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("tags_db_fragment"))
                .requireView().findViewById(R.id.tvTagsDbStatus);
        // The status first reads Downloading, and the text it moves to is the outcome the tests
        // compare, such as 3 assets synced or one of the failure messages.
        TestSupport.waitFor(() -> !status.getText().toString().startsWith("Downloading"));
        return status.getText().toString();
    }

    @Test
    public void settingsSyncReplacesTheRackTableWithTheTenantsAssets() {
        // A stale row that the sync has to drop: the table ends with exactly the 3 synced assets.
        db.insertRackData("old", "Old Rack", "OLD", "tenant-north", "", "", "", "[]", "[]");
        SelectMainActivity home = Robolectric.buildActivity(SelectMainActivity.class).setup().get();
        assertEquals("3 assets synced", openAssetSync(home));
        assertEquals(3, db.getRackCount());
        // The EPC is looked up in lower case and is still found, so lookups do not depend on the
        // case of the hex.
        assertEquals("Glass Rack N-003", db.getAssetRecordByEpc("e28011700000020a0000a003").assetName);
        // Names are stored for other tenants too, such as tenant-south.
        assertEquals("South Rack Depot", db.getTenantNameById("tenant-south"));
        assertEquals(2, db.getAssetRecordByEpc("E28011700000020A0000A001").customers.size());
    }

    @Test
    public void aRefusedOrOfflineAssetSyncKeepsTheOldRows() throws Exception {
        db.insertRackData("old", "Old Rack", "OLD", "tenant-north", "", "", "", "[]", "[]");
        SelectMainActivity home = Robolectric.buildActivity(SelectMainActivity.class).setup().get();
        // The restart voids the token from setUp, so the download is refused and the login is
        // cleared.
        restartServer();
        assertEquals("Sync failed. The saved assets are kept.", openAssetSync(home));
        assertEquals(1, db.getRackCount());
        assertFalse("a 401 ends the login", new PrefManager(app).isLoggedIn());

        // With a null active network the app reports no network, and the stale row still stands.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No network. The saved assets are kept.", openAssetSync(home));
        assertEquals(1, db.getRackCount());
    }

    @Test
    public void historySyncCachesTheTenantsEventsWithResolvedLabels() throws Exception {
        // This row ties the customer id to Sunfood Co. and the EPC to the rack's name, which the
        // synced event later shows as its location label and asset names.
        db.insertRackData("asset-n-001", "Steel Rack N-001", "E28011700000020A0000A001", "tenant-north",
                "North Rack Depot", "", "", "[\"cust-sunfood\"]", "[\"Sunfood Co.\"]");
        // A local record with no server copy; after the sync it sits beside the tenant's three
        // downloaded events, giving 4.
        RackDatabase.HistoryRecord pending = new RackDatabase.HistoryRecord();
        pending.eventId = "local_pending";
        pending.tenantId = "tenant-north";
        pending.itemCount = 9;
        pending.epochMs = System.currentTimeMillis() - 60_000;
        db.insertHistoryRecord(pending);

        assertTrue(syncHistory());
        List<RackDatabase.HistoryRecord> cached = db.getHistoryRecords("tenant-north", "all", null, null);
        assertEquals(4, cached.size());
        // The local record survives the sync and is listed first.
        assertEquals("local_pending", cached.get(0).eventId);
        // The first return event gets its label and asset names resolved through the rack row, and
        // its epochMs is the event time taken from the seed data.
        RackDatabase.HistoryRecord returned = db.getHistoryRecords("tenant-north", "return", null, null).get(0);
        assertEquals("evt-n-0002", returned.eventId);
        assertEquals("Sunfood Co.", returned.locationLabel);
        assertEquals("[\"Steel Rack N-001\"]", returned.assetNamesJson);
        assertEquals(1796715600000L, returned.epochMs);
        // Only the signed-in tenant's events are cached.
        assertTrue(db.getHistoryRecords("tenant-south", "all", null, null).isEmpty());
    }

    @Test
    public void anExpiredSessionClearsTheLoginAndLeavesTheCache() throws Exception {
        assertTrue(syncHistory());
        restartServer();
        // After the restart the same call reports false, and the three events cached by the first
        // sync stay.
        assertFalse(syncHistory());
        assertFalse(new PrefManager(app).isLoggedIn());
        assertEquals(3, db.getHistoryRecords("tenant-north", "all", null, null).size());
    }
}
