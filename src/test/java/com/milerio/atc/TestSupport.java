package com.milerio.atc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import supabase.SupabaseServer;

/** Helpers shared by the app's tests: the Supabase stand-in and waiting for background work. */
final class TestSupport {
    private TestSupport() {
    }

    static SupabaseServer startServer() throws Exception {
        SupabaseServer server = new SupabaseServer(SupabaseServer.DEFAULT_PORT, new File(SupabaseServer.DEFAULT_SEED));
        server.start();
        return server;
    }

    /** Types the user and password on the login screen and taps sign-in. */
    static LoginActivity submitLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etLoginUser)).setText(user);
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Signs in as a user would and waits until the login is kept. */
    static void signIn(String user, String password) {
        submitLogin(user, password);
        waitFor(() -> new PrefManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
