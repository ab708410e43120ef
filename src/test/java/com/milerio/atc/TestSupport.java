package com.milerio.atc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
