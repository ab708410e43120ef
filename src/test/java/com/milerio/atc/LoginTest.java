/*
 * Drives LoginActivity against a local Supabase server that setUp starts and tearDown stops around
 * each test. Credentials go in through TestSupport.submitLogin. Results are read from the error
 * text, the login button, the next started activity and PrefManager, which the screen writes on
 * success.
 */
package com.milerio.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import supabase.SupabaseServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SupabaseServer server;
    /**
     * Reads the same preferences the login screen writes, so a successful sign-in shows up here.
     */
    private final PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String error(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.tvLoginError)).getText().toString();
    }

    @Test
    public void signInKeepsTheLoginAndOpensTheDashboard() {
        // Signing in with an email address still stores the short user name, tenant and location
        // name of that account.
        LoginActivity login = TestSupport.submitLogin("somchai@north-depot.test", "north-pass");
        // The screen finishes only after a successful sign-in, which completes off the main
        // thread, so the test waits for it.
        TestSupport.waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SelectMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs.isLoggedIn());
        assertEquals("somchai", prefs.getUsername());
        assertEquals("tenant-north", prefs.getPrefValue(PrefManager.KEY_TENANT_ID));
        assertEquals("North Rack Depot, Bangkok", prefs.getPrefValue("Location_name"));
        // Only non-emptiness is checked, because the token is issued by the server.
        assertFalse(prefs.getPrefValue(PrefManager.KEY_TOKEN).isEmpty());
    }

    @Test
    public void anEmptyFieldIsRefusedOnScreen() {
        // The server is down, so a sent request would fail; the enabled button shows that the
        // empty password was refused before any request started.
        server.stop();
        LoginActivity login = TestSupport.submitLogin("somchai", "");
        assertEquals("Enter your user name and password", error(login));
        assertTrue("no request is under way", login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void aWrongPasswordShowsTheError() {
        LoginActivity login = TestSupport.submitLogin("somchai", "not-the-password");
        // The button stays disabled while a request is out, so being enabled again means the
        // failed answer has been handled.
        TestSupport.waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("Wrong user name or password", error(login));
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void aSignedInUserGoesStraightToTheDashboard() {
        // With a saved login, the screen has already finished during setup and started the
        // dashboard.
        prefs.saveLoginDetails("mali", "tenant-south", "South Rack Depot, Hat Yai", "token");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(SelectMainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
