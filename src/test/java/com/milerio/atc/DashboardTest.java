/*
 * Checks that the dashboard, SelectMainActivity, shows its greeting and location from login
 * details saved through PrefManager. It also checks that each card starts its screen and that a
 * missing or server-ended session brings up the session-expired dialog. The last test saves no
 * login, so the dialog appears during setup without a server.
 */
package com.milerio.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import supabase.SupabaseServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void greetsTheSavedUserAtTheirLocation() {
        // The arguments are user name, tenant id, location name and token, the same order in which
        // LoginTest reads them back.
        new PrefManager(RuntimeEnvironment.getApplication())
                .saveLoginDetails("somchai", "tenant-north", "North Rack Depot, Bangkok", "token");
        SelectMainActivity activity = Robolectric.buildActivity(SelectMainActivity.class).setup().get();
        assertEquals("Hello, somchai", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        assertEquals("North Rack Depot, Bangkok", ((TextView) activity.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void theCardsOpenTheirScreens() {
        new PrefManager(RuntimeEnvironment.getApplication()).saveLoginDetails("somchai", "tenant-north", "", "token");
        SelectMainActivity activity = Robolectric.buildActivity(SelectMainActivity.class).setup().get();
        // Parallel arrays: the return and delivery cards both open StockActivity and differ only
        // in the workflow_type extra, which is checked for the first two.
        int[] cards = {R.id.cardReturn, R.id.cardDelivery, R.id.cardScanHistory, R.id.cardReports};
        Class<?>[] screens = {StockActivity.class, StockActivity.class, ScanHistoryActivity.class, ReportsActivity.class};
        for (int i = 0; i < cards.length; i++) {
            activity.findViewById(cards[i]).performClick();
            // Taking each start off the queue means the next pass sees only its own card's intent.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i < 2) {
                assertEquals(i == 0 ? "return" : "delivery", next.getStringExtra("workflow_type"));
            }
        }
    }

    @Test
    public void aSessionEndedOnTheServerShowsTheDialogOnResume() throws Exception {
        SupabaseServer server = TestSupport.startServer();
        try {
            TestSupport.signIn("mali", "south-pass");
            // Replacing the server between sign-in and opening the dashboard is what ends the
            // session for this test.
            server.stop();
            server = TestSupport.startServer();
            Robolectric.buildActivity(SelectMainActivity.class).setup();
            // The dialog does not exist right after setup, so the test polls until it appears.
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.popup_title);
            assertEquals("Session expired", title.getText().toString());
        } finally {
            // Stops whichever server is current, which after the restart is the second one.
            server.stop();
        }
    }

    @Test
    public void withoutLoginTheSessionExpiredDialogLeadsToLogin() {
        SelectMainActivity activity = Robolectric.buildActivity(SelectMainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.popup_ok_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
