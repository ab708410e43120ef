/*
 * Drives the home screen's settings dialog under Robolectric and checks three of its actions end
 * to end: a power preset that is stored and sent to the reader, a language switch that restarts
 * the dashboard, and a confirmed logout. Each test starts from a signed-in home activity built in
 * setUp. It then opens the dialog through openSettings and clicks its buttons directly.
 * Robolectric only records the activities a test starts, so the tests read the next intent and
 * build that activity themselves.
 */
package com.milerio.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tencent.mmkv.MMKV;
import com.uhf.base.UHFManager;
import com.uhf.base.UHFModuleType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The dashboard under test, created fresh for each test after the device ID and the login are
     * in place.
     */
    private SelectMainActivity home;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Fixes the device ID so that the dialog's Device ID line can be compared with an exact
        // string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a1c7e52b04d18");
        // Stores a login before the activity is built, so the dashboard starts signed in as
        // somchai; the greeting check in the Thai test relies on this name.
        new PrefManager(app).saveLoginDetails("somchai", "tenant-north", "North Rack Depot, Bangkok", "token");
        home = Robolectric.buildActivity(SelectMainActivity.class).setup().get();
    }

    private View openSettings() {
        home.findViewById(R.id.btnHomeSettings).performClick();
        // The dialog is added by a fragment transaction that runs only when the main looper is
        // idled, so findFragmentByTag gives null until waitFor has run it.
        TestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("flat_settings_dialog") != null);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("flat_settings_dialog")).requireView();
    }

    @Test
    public void aPowerPresetIsSavedHighlightedAndAppliedToTheReader() {
        // The reader is powered on and handed to MyApp before the dialog opens, so the preset has
        // a reader to reach and powerGet can read back what it was sent.
        UHFManager reader = UHFManager.getUHFImplSigleInstance(UHFModuleType.UM_MODULE);
        reader.powerOn();
        MyApp.getMyApp().setUhfMangerImpl(reader);
        View settings = openSettings();
        assertEquals("Device ID: 3f9a1c7e52b04d18",
                ((TextView) settings.findViewById(R.id.tvDeviceIdInfo)).getText().toString());

        // The Far preset stands for 25, which must land in four places: the uhf_settings
        // preferences, MMKV under setPower, MyApp.powerSize and the reader itself.
        settings.findViewById(R.id.btnPowerFar).performClick();
        assertEquals(25, home.getSharedPreferences("uhf_settings", Context.MODE_PRIVATE).getInt("saved_power", 0));
        assertEquals(25, MMKV.defaultMMKV().decodeInt("setPower", 0));
        assertEquals(25, MyApp.powerSize);
        assertEquals(25, reader.powerGet());
        // The chosen preset shows its text in the white surface colour and the others keep a
        // different colour, which is how the highlight is checked.
        int white = home.getColor(R.color.flat_surface_white);
        assertEquals(white, ((TextView) settings.findViewById(R.id.btnPowerFar)).getCurrentTextColor());
        assertFalse(white == ((TextView) settings.findViewById(R.id.btnPowerLow)).getCurrentTextColor());
    }

    @Test
    public void choosingThaiReopensTheDashboardInThai() {
        openSettings().findViewById(R.id.btnLangTh).performClick();
        // Choosing a language finishes the dashboard, and Robolectric records the next intent
        // instead of launching it.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectMainActivity.class.getName(), next.getComponent().getClassName());
        // Building an activity from that intent stands in for the restart; the saved language, a
        // Thai card label and the greeting with the stored user show the change took effect.
        SelectMainActivity thai = Robolectric.buildActivity(SelectMainActivity.class, next).setup().get();
        assertEquals("th", com.milerio.atc.util.LocaleHelper.getSavedLanguage(thai));
        assertEquals("คืนสินค้า", ((TextView) thai.findViewById(R.id.cardReturn)).getText().toString());
        assertEquals("สวัสดี, somchai", ((TextView) thai.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void logoutAfterConfirmClearsTheLoginAndOpensLogin() {
        openSettings().findViewById(R.id.btnLogoutFlat).performClick();
        // The logout button only asks first; the login is kept until the positive button of the
        // latest dialog is clicked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor idles the main looper until the activity is finishing, so any work that logout
        // posts after the click also runs before the checks.
        TestSupport.waitFor(home::isFinishing);
        assertFalse(new PrefManager(home).isLoggedIn());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK on the login intent drops the back stack, so Back cannot return
        // to the signed-out dashboard.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
