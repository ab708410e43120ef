/*
 * Runs one inventory fragment for an RFID stock workflow and manages the UHF reader hardware
 * around it. onCreate applies the saved locale, reads the workflow type and stores the chosen UHF
 * implementation on MyApp. It then builds the sub-header and calls init, either directly or once
 * the storage-permission check resolves. init shows the fragment, starts the shared reading
 * thread, powers the module on an executor thread, then queries module info and refreshes the
 * fragment; receivers for battery level, module power supply and EMSH status adjust or restart the
 * reader. Key and back events reach the fragment first, and teardown goes through
 * cleanupResources, which its cleanedUp flag lets run only once.
 */
package com.milerio.atc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.milerio.atc.event.BaseFragment;
import com.milerio.atc.event.GetRFIDThread;
import com.milerio.atc.event.OnKeyDownListener;
import com.milerio.atc.event.OnKeyListener;
import com.milerio.atc.util.LocaleHelper;
import com.milerio.atc.util.MLog;
import com.milerio.atc.util.MUtil;
import com.milerio.atc.util.ThreadUtil;
import com.tencent.mmkv.MMKV;
import com.uhf.base.UHFManager;
import com.uhf.base.UHFModuleType;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Resources acquired during init (receivers, timer, wake lock, reading thread, module power) are
 * released together in cleanupResources.
 */
public class StockActivity extends AppCompatActivity {
    private FragmentManager manager;
    private LeftFragmentFTM mLeftFragment;
    /**
     * Typed as Object, so key dispatch and UI refresh reach the fragment only through instanceof
     * checks against the listener interfaces; once setCurrentPage runs it always holds
     * mLeftFragment.
     */
    private Object currentFragment;
    /**
     * Kept when the launching intent carries no non-empty workflow_type extra; the value is copied
     * into the fragment's arguments when the fragment is first created.
     */
    private String workflowType = "return";

    // Sub-header components
    private ImageButton btnSubBack;
    private ImageButton btnSubHome;
    private TextView tvSubHeaderTitle;

    /** Get the currently selected workflow type */
    public String getWorkflowType() {
        return workflowType;
    }

    /**
     * Update the sub-header title and back button visibility.
     * Called from the fragment to keep the activity header in sync.
     */
    public void updateSubHeader(String title, boolean showBack) {
        // The null checks let a caller pass a null title to change only the back button, and skip
        // work when the views are not bound yet.
        if (tvSubHeaderTitle != null && title != null) {
            tvSubHeaderTitle.setText(title);
        }
        if (btnSubBack != null) {
            // INVISIBLE rather than GONE keeps the button's layout space reserved while it is
            // hidden.
            btnSubBack.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Created only in monitorEmsh and nulled in cleanupResources; a non-null mTimer is what stops
     * monitorEmsh from scheduling a second poller.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * Cleared just before each call to init, whichever path leads there.
     */
    private boolean ifRequesetPermission = true;
    /**
     * Holds the powerOn result on trigger-equipped devices; the EMSH receiver logs it in standby
     * and clears it for charging modes.
     */
    private boolean ifPowerOn;
    /**
     * Created and acquired once in acquireWakeLock and held until releaseWakeLock.
     */
    PowerManager.WakeLock wakeLock;
    /** Flag to prevent double-cleanup between finishAndGoHome() and onDestroy(). */
    private boolean cleanedUp = false;
    /** Flags tracking receiver registration so we never double-register or double-unregister. */
    private boolean powerCapacityRegistered = false;
    private boolean powerStatusRegistered = false;
    private boolean emshRegistered = false;

    /**
     * Steps are ordered: the locale is set before any view is inflated, and the UHF implementation
     * is stored on MyApp before super.onCreate so it is in place when any saved fragment is
     * recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply saved language preference before inflating any views.
        String savedLang = LocaleHelper.getSavedLanguage(this);
        LocaleHelper.setLocale(this, savedLang);

        // Workflow variant passed in by the caller; keeps the default when absent.
        String incomingWorkflow = getIntent().getStringExtra("workflow_type");
        if (!TextUtils.isEmpty(incomingWorkflow)) {
            workflowType = incomingWorkflow;
        }

        // Initialise UHFManager before the fragment is created.
        try {
            // Honor the UHF module type chosen by the user.
            String storedUhfModule = MMKV.defaultMMKV().decodeString("uhfModule", "");
            // UM_MODULE is the fallback both when nothing is stored and when the stored name
            // matches no constant; valueOf needs the exact constant name, such as "SLR_MODULE".
            UHFModuleType uhfModuleType = UHFModuleType.UM_MODULE;
            if (!TextUtils.isEmpty(storedUhfModule)) {
                try {
                    uhfModuleType = UHFModuleType.valueOf(storedUhfModule);
                } catch (IllegalArgumentException ignored) {
                    // Stored value no longer maps to a known enum constant - keep default.
                }
            }
            // A Throwable here is only logged; init later returns before any hardware work if
            // getUhfMangerImpl yields null.
            MyApp.getMyApp().setUhfMangerImpl(
                    UHFManager.getUHFImplSigleInstance(uhfModuleType));
        } catch (Throwable t) {
            Log.e("StockActivity", "UHFManager setup warning: " + t.getMessage());
        }

        super.onCreate(savedInstanceState);
        // --- Set status bar to dark blue so status bar + toolbar blend together ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor exists only from API 21, hence the version guard.
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.flat_navy_header));
        }
        this.setContentView(R.layout.send_activity_main);

        // --- Setup sub-header back/home buttons ---
        btnSubBack = findViewById(R.id.btnSubBack);
        btnSubHome = findViewById(R.id.btnSubHome);
        tvSubHeaderTitle = findViewById(R.id.tvSubHeaderTitle);

        // The on-screen back button and onBackPressed both go through handleBackAction, so they
        // behave the same.
        btnSubBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackAction();
            }
        });

        btnSubHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAndGoHome();
            }
        });

        // LOLLIPOP_MR1 is API 22, so API 23 and above check runtime permissions first and reach
        // init from requestPermission or its result callback; older versions call init straight
        // away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermission();
        } else {
            this.ifRequesetPermission = false;
            this.init();
        }
    }

    /**
     * Handle back navigation: let the fragment handle it first.
     * Otherwise, do a full cleanup and go home.
     */
    private void handleBackAction() {
        // A true result means the fragment consumed the back step; false, or a missing fragment,
        // falls through to leaving the activity.
        if (mLeftFragment != null && mLeftFragment.handleBackNavigation()) {
            return; // Handled internally
        }
        finishAndGoHome();
    }

    /**
     * Cleanly exit this activity and return to home screen with proper cleanup.
     * Stops any active scanning and releases hardware on a background thread,
     * then finishes immediately so the UI remains responsive.
     */
    public void finishAndGoHome() {
        // Stop scanning immediately (fast, non-blocking)
        stopActiveInventory();

        // Hardware cleanup on background thread
        ThreadUtil.getInstance().getExService().execute(new Runnable() {
            @Override
            public void run() {
                // This may overlap with the cleanupResources call from onDestroy; the method is
                // synchronized and checks cleanedUp, so only the first caller does the teardown.
                cleanupResources();
            }
        });

        // Exit activity right away
        finish();
        // Replaces the default exit animation for this finish with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Quickly stops an active RFID scan without full hardware teardown.
     */
    private void stopActiveInventory() {
        // Acts only while results are being posted; the flag is cleared before stopInventory so it
        // is off even if stopInventory throws, and every Throwable is swallowed because this runs
        // from onPause and exit paths.
        try {
            if (GetRFIDThread.getInstance().isIfPostMsg()) {
                GetRFIDThread.getInstance().setIfPostMsg(false);
                UHFManager uhf = MyApp.getMyApp().getUhfMangerImpl();
                if (uhf != null) {
                    uhf.stopInventory();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the main thread after the permission step. The fragment is shown even when no UHF
     * implementation exists; the progress dialog shown below is dismissed by
     * judgeModuleTypeAndRefreshUI, by getModuleInfo's early return or by the error handler.
     */
    private void init() {
        manager = getSupportFragmentManager();
        this.setCurrentPage(0);

        final UHFManager uhf = MyApp.getMyApp().getUhfMangerImpl();
        if (uhf == null) {
            return;
        }

        MUtil.showProgressDialog(getString(R.string.init_msg), this);
        GetRFIDThread getRFIDThread = GetRFIDThread.getInstance();
        // A Thread can be started only once; if the singleton has already run and ended, start
        // throws IllegalThreadStateException, which is ignored here.
        if (!getRFIDThread.isAlive()) {
            try {
                getRFIDThread.start();
            } catch (IllegalThreadStateException ignored) {
            }
        }

        // Hardware I/O (powerOn, changeConfig) can block; keep it off the
        // main thread so dialogs + UI render.
        ThreadUtil.getInstance().getExService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only trigger-equipped devices keep the powerOn result, switch config on and
                    // start EMSH monitoring; other devices just power on and log the result.
                    if (uhf.getDeviceInfo() != null && uhf.getDeviceInfo().isIfHaveTrigger()) {
                        ifPowerOn = uhf.powerOn();
                        MLog.e("powerOn = " + ifPowerOn);
                        uhf.changeConfig(true);
                        // Posted to the main thread and skipped once finishing or cleaned up, so a
                        // receiver or timer is never created after cleanupResources, which would
                        // leave nothing to release it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && !cleanedUp) {
                                    monitorEmsh();
                                }
                            }
                        });
                    } else {
                        MLog.e("powerOn = " + uhf.powerOn());
                    }
                    // Runs on this same executor thread, so ua01DeviceToConfigure is posted only
                    // after the module has been queried.
                    getModuleInfo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && !cleanedUp) {
                                ua01DeviceToConfigure();
                            }
                        }
                    });
                } catch (Throwable t) {
                    // On failure only the dialog is dismissed; ua01DeviceToConfigure does not run,
                    // so the power-status receiver stays unregistered.
                    Log.e("StockActivity", "UHF hardware init error: " + t.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MUtil.cancleDialog();
                        }
                    });
                }
            }
        });

        // Registered immediately on the main thread, without waiting for the background hardware
        // setup.
        this.registerPowerCapacity();
        this.acquireWakeLock();
    }

    private void ua01DeviceToConfigure() {
        try {
            // Reads a system setting with -1 as the default when it is absent; only the value 0
            // registers the power-status receiver, and any exception leaves it unregistered.
            int val = Settings.System.getInt(this.getContentResolver(), "idata_uhf_service_state", -1);
            MLog.e("val = " + val);
            if (val == 0) {
                this.registerPowerStatus();
            }
        } catch (Exception ignored) {
        }

    }

    private PowerStatusCheck powerStatusCheck;
    /**
     * Last uhfPowerSupply value seen by PowerStatusCheck, starting at 0; it is written from the
     * executor thread.
     */
    private int currentPowerStatus = 0;
    private void registerPowerStatus() {
        // The flag is set only after registerReceiver succeeds, so a failed attempt can be retried
        // and a repeat call registers nothing.
        if (powerStatusRegistered) return;
        try {
            powerStatusCheck = new PowerStatusCheck(this);
            IntentFilter mIntent = new IntentFilter("com.idata.uhf.power.supply");
            registerReceiver(powerStatusCheck, mIntent);
            powerStatusRegistered = true;
        } catch (Exception ignored) {
        }
    }

    private void unRegisterPowerStatus() {
        // The reference and flag are cleared even when unregisterReceiver throws, so later calls
        // return at the guard.
        if (!powerStatusRegistered || powerStatusCheck == null) return;
        try {
            unregisterReceiver(powerStatusCheck);
        } catch (Exception ignored) {
        }
        powerStatusCheck = null;
        powerStatusRegistered = false;
    }

    public PowerCapacityBroadcastReceiver powerCapacity;

    private void registerPowerCapacity() {
        if (powerCapacityRegistered) return;
        try {
            IntentFilter filter = new IntentFilter();
            powerCapacity = new PowerCapacityBroadcastReceiver();
            // BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level right
            // after registering rather than waiting for the next change.
            filter.addAction("android.intent.action.BATTERY_CHANGED");
            registerReceiver(powerCapacity, filter);
            powerCapacityRegistered = true;
        } catch (Exception ignored) {
        }
    }

    private void unRegisterPowerCapacity() {
        if (!powerCapacityRegistered || powerCapacity == null) return;
        try {
            unregisterReceiver(powerCapacity);
        } catch (Exception ignored) {
        }
        powerCapacity = null;
        powerCapacityRegistered = false;
    }

    /**
     * Called on the executor thread from init. The cleanedUp check comes after the sleep because
     * the user may leave during the wait.
     */
    private void getModuleInfo() {
        // Give the module time to finish booting before querying it.
        SystemClock.sleep(2500);
        final UHFManager uhf = MyApp.getMyApp().getUhfMangerImpl();
        if (uhf == null || cleanedUp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MUtil.cancleDialog();
                }
            });
            return;
        }
        // Branches on the static module type; every branch reaches judgeModuleTypeAndRefreshUI,
        // which dismisses the dialog and refreshes the fragment.
        if (UHFModuleType.UM_MODULE == UHFManager.getType()) {
            String ver = uhf.hardwareVerGet();
            if (!TextUtils.isEmpty(ver)) {
                char verChar = ver.charAt(0);
                // Only the first character is inspected: a version starting with '5' sets both
                // ifSupportR2000Fun and ifUM510, one starting with '7' sets only the first, and an
                // empty string leaves both flags unchanged.
                MyApp.ifSupportR2000Fun = (verChar == '7') || (verChar == '4') || (verChar == '5') || (verChar == '1');
                MLog.e("ifMode = " + MyApp.ifSupportR2000Fun + " ver =" + ver);
                // Hardware version starting with '5' identifies the UM-510.
                MyApp.ifUM510 = (verChar == '5');
            }
            judgeModuleTypeAndRefreshUI();
        } else if (UHFModuleType.SLR_MODULE == UHFManager.getType()) {
            String type = uhf.getUHFModuleType();
            MLog.e("type = " + type);
            if (!TextUtils.isEmpty(type)) {
                // The contains checks are not exclusive, so a type string matching both would run
                // both blocks; the 7100/3100 block applies the stored "power" value (default 10)
                // before and after the mode settings.
                if (type.contains("5100")) {
                    MyApp.if5100Module = true;
                    judgeModuleTypeAndRefreshUI();
                }
                if (type.contains("7100") || type.contains("3100")) {
                    MyApp.if7100Module = true;
                    judgeModuleTypeAndRefreshUI();
                    uhf.powerSet(MMKV.defaultMMKV().decodeInt("power", 10));
                    if (MyApp.saveSet) {
                        uhf.slrInventoryModeSet(MMKV.defaultMMKV().decodeInt("inventoryMode", 3));
                        uhf.frequencyModeSet(MMKV.defaultMMKV().decodeInt("frequencyModeSet", 3));
                    } else {
                        uhf.slrInventoryModeSet(5);
                    }
                    uhf.powerSet(MMKV.defaultMMKV().decodeInt("power", 10));
                }
            }
            // Runs on every SLR path, so the dialog is dismissed even when the type string is
            // empty or matches neither check.
            judgeModuleTypeAndRefreshUI();
        } else if (UHFModuleType.RM_MODULE == UHFManager.getType()) {
            uhf.getRFIDProtocolStandard();
            MyApp.ifRMModule = true;
            judgeModuleTypeAndRefreshUI();
        } else {
            judgeModuleTypeAndRefreshUI();
        }
        // Applied after the module branches, so it overrides the power set above. A saved_power of
        // 5 becomes 10 and 25 stays 25; 0 or a missing key (-1) falls to the powerChange branch,
        // which clamps MMKV "setPower" (default 10) the same way; otherwise power is left
        // untouched.
        SharedPreferences prefs = getSharedPreferences("uhf_settings", Context.MODE_PRIVATE);
        int savedPower = prefs.getInt("saved_power", -1);
        if (savedPower > 0) {
            uhf.powerSet(Math.max(savedPower, 10));
            MyApp.powerSize = Math.max(savedPower, 10);
        } else if (MyApp.powerChange) {
            int setPower = Math.max(MMKV.defaultMMKV().decodeInt("setPower", 10), 10);
            uhf.powerSet(setPower);
            MyApp.powerSize = setPower;
        }
    }

    /**
     * Safe to call from the executor thread because the work is always posted to the main thread;
     * repeated calls just dismiss and refresh again.
     */
    private void judgeModuleTypeAndRefreshUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MUtil.cancleDialog();
                if (currentFragment instanceof BaseFragment) {
                    ((BaseFragment) currentFragment).refreshUI();
                }
            }
        });
    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int sdCardReadPermission = this.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
            int sdCardWritePermission = this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            // Both storage permissions must already be granted to skip the prompt; if either is
            // missing, both are requested together.
            if (sdCardReadPermission == PackageManager.PERMISSION_GRANTED && sdCardWritePermission == PackageManager.PERMISSION_GRANTED) {
                this.ifRequesetPermission = false;
                this.init();
            } else {
                // The request code is matched in onRequestPermissionsResult().
                this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, requestPermissionCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // init runs whatever the outcome, granted or denied, so hardware setup does not depend on
        // storage access.
        if (requestCode == requestPermissionCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.ifRequesetPermission = false;
                this.init();
            } else {
                this.ifRequesetPermission = false;
                this.init();
            }
        }

    }


    private final int requestPermissionCode = 10;
    private EmshStatusBroadcastReceiver mEmshStatusReceiver;

    /**
     * Receiver registration and the poller are guarded separately, so a second call adds neither.
     */
    private void monitorEmsh() {
        if (!emshRegistered) {
            try {
                mEmshStatusReceiver = new EmshStatusBroadcastReceiver();
                IntentFilter intentFilter = new IntentFilter("android.intent.extra.EMSH_STATUS");
                registerReceiver(mEmshStatusReceiver, intentFilter);
                emshRegistered = true;
            } catch (Exception ignored) {
            }
        }

        if (this.mTimer == null) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                public void run() {
                    // Each tick, starting with no delay and then every 1000 ms, asks for a status
                    // refresh; replies arrive as EMSH_STATUS broadcasts handled by
                    // EmshStatusBroadcastReceiver.
                    Intent intent = new Intent("android.intent.extra.EMSH_REQUEST");
                    intent.putExtra("cmd", "emsh.REFRESH_BATTERY_STATUS");
                    sendBroadcast(intent);
                }
            };

            mTimer.schedule(mTimerTask, 0L, 1000L);
        }
    }

    /**
     * Instantiate exactly one inventory fragment up front and reuse it across every
     * transaction.
     */
    private void setCurrentPage(int tabPage) {
        // The arguments are fixed when the fragment is first built, so workflowType must be set
        // before init runs.
        if (mLeftFragment == null) {
            mLeftFragment = new LeftFragmentFTM();
            Bundle args = new Bundle();
            args.putString("workflow_type", workflowType);
            mLeftFragment.setArguments(args);
        }
        currentFragment = mLeftFragment;

        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(R.id.showData, (Fragment) currentFragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved, for
        // example when init follows a permission result, at the cost of the transaction not being
        // kept if state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees the event first, but its handling never consumes it; super still runs,
        // so system handling such as back still happens.
        if (currentFragment instanceof OnKeyDownListener) {
            ((OnKeyDownListener) currentFragment).onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (currentFragment instanceof OnKeyListener) {
            ((OnKeyListener) currentFragment).onKeyUp(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Only scanning stops here; the module stays powered and the receivers stay registered
        // until cleanupResources.
        super.onPause();
        // Stop scanning, but defer the heavier teardown to onDestroy / finishAndGoHome
        stopActiveInventory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If finishAndGoHome already ran cleanup, cleanedUp makes this a no-op; otherwise the full
        // teardown runs here on the main thread.
        cleanupResources();
    }

    /**
     * Intercept hardware/gesture back so the user gets the same behaviour
     * as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    /**
     * Full hardware cleanup: stops scanning, releases module, unregisters receivers.
     * Safe to call from any thread; guarded against double execution so the
     * finishAndGoHome() path and the eventual onDestroy() call do not race.
     *
     * finishAndGoHome() dispatches this method on a background thread so the
     * activity finishes immediately and the UI stays responsive.
     */
    private synchronized void cleanupResources() {
        // The check-and-set sits inside the synchronized method, so exactly one caller passes it.
        if (cleanedUp) return;
        cleanedUp = true;

        // Stop all RFID data routing and release the reading thread.
        try {
            // Result routing and the reading thread are stopped before the module is powered off
            // below.
            GetRFIDThread.getInstance().setIfPostMsg(false);
            GetRFIDThread.getInstance().setBackResult(null);
            GetRFIDThread.getInstance().destoryThread();
        } catch (Throwable ignored) {
        }

        try {
            UHFManager uhf = MyApp.getMyApp().getUhfMangerImpl();
            if (uhf != null) {
                // Powers the module down and switches config off, reversing powerOn and
                // changeConfig(true) from init.
                uhf.stopInventory();
                MLog.e("poweroff = " + uhf.powerOff());
                uhf.changeConfig(false);
            }
        } catch (Throwable ignored) {
        }

        // Restore barcode key code
        try {
            MUtil.updateBarGunKeycode(LeftFragmentFTM.TRIGGER_KEYCODE, LeftFragmentFTM.TRIGGER_KEYCODE);
        } catch (Throwable ignored) {
        }

        // Unregister broadcast receivers - guarded so they never double-unregister
        if (emshRegistered && mEmshStatusReceiver != null) {
            // The reference and flag are cleared even if unregisterReceiver throws, so a later
            // call skips this block.
            try { unregisterReceiver(mEmshStatusReceiver); } catch (Exception ignored) {}
            mEmshStatusReceiver = null;
            emshRegistered = false;
        }

        // Cancel Timer safely
        if (mTimerTask != null) {
            // Cancelling the Timer ends its background thread, so no more request broadcasts are
            // sent.
            try { mTimerTask.cancel(); } catch (Exception ignored) {}
            mTimerTask = null;
        }
        if (mTimer != null) {
            try { mTimer.cancel(); } catch (Exception ignored) {}
            mTimer = null;
        }

        // Unregister power receivers - each guards against double-unregister internally
        unRegisterPowerStatus();
        unRegisterPowerCapacity();

        // Release wake lock
        releaseWakeLock();
    }

    public void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, and it is acquired
                // without a timeout, so it is held until releaseWakeLock; the null check stops a
                // second lock being created.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName());
                wakeLock.acquire();
            }
        }
    }

    public void releaseWakeLock() {
        // The reference is cleared only when the lock was held, so a non-held lock keeps its
        // reference and acquireWakeLock will not create another.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
            wakeLock = null;
        }
    }

    /**
     * Static with a WeakReference, so the registered receiver does not keep the activity alive;
     * the posted work returns if the activity has been collected.
     */
    static class PowerStatusCheck extends BroadcastReceiver {
        private final WeakReference<StockActivity> mWeak;

        public PowerStatusCheck(StockActivity mainActivity) {
            this.mWeak = new WeakReference<>(mainActivity);
        }

        public void onReceive(Context context, final Intent intent) {
            // Power-cycle the module off the main thread so the UI stays responsive.
            ThreadUtil.getInstance().getExService().execute(new Runnable() {
                @Override
                public void run() {
                    StockActivity act = mWeak.get();
                    UHFManager uhf = MyApp.getMyApp().getUhfMangerImpl();
                    if (act == null || uhf == null) return;
                    int uhfPowerSupply = intent.getIntExtra("uhfPowerSupply", -1);
                    // Example: starting from 0, an intent with uhfPowerSupply 1 differs, so an
                    // active scan is power-cycled and restarted and 1 is stored; a second intent
                    // with 1 changes nothing. A missing extra gives -1, which also passes and
                    // differs from 0. The stored value is updated whether or not a restart
                    // happened.
                    if (uhfPowerSupply >= -1 && uhfPowerSupply != act.currentPowerStatus) {
                        if (GetRFIDThread.getInstance().isIfPostMsg()) {
                            GetRFIDThread.getInstance().setIfPostMsg(false);
                            uhf.stopInventory();
                            uhf.powerOff();
                            SystemClock.sleep(100);
                            uhf.powerOn();
                            uhf.getRFIDProtocolStandard();
                            uhf.startInventoryTag();
                            uhf.readTagModeSet(MyApp.currentInvtDataType, 0, 0, 0);
                            // Posting resumes only after inventory has restarted and the read mode
                            // has been reapplied.
                            GetRFIDThread.getInstance().setIfPostMsg(true);
                        }
                    }
                    act.currentPowerStatus = uhfPowerSupply;
                }
            });
        }
    }

    /**
     * An inner class, so it can read and update the activity's electricQuantityFlag.
     */
    public class PowerCapacityBroadcastReceiver extends BroadcastReceiver {
        public PowerCapacityBroadcastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            UHFManager uhf = MyApp.getMyApp().getUhfMangerImpl();
            if (uhf != null) {
                int electricQuantity = intent.getIntExtra("level", 0);
                int batteryVolt = intent.getIntExtra("voltage", -1);
                Log.d("TAG", "onReceive: " + batteryVolt);
                // The flag only rises, so each step fires at most once per activity: level 30 with
                // flag 0 sets transmit power 40 and flag 3, a later 20 sets 25 and flag 4, and
                // nothing fires after that; a missing level extra reads as 0 and takes the first
                // branch.
                if (electricQuantity < 25) {
                    if (electricQuantityFlag < 4) {
                        uhf.powerTransmitted(25);
                        electricQuantityFlag = 4;
                    }
                } else if (electricQuantity < 40 && electricQuantityFlag < 3) {
                    uhf.powerTransmitted(40);
                    electricQuantityFlag = 3;
                }
            }
        }
    }

    private int electricQuantityFlag = 0;

    private class EmshStatusBroadcastReceiver extends BroadcastReceiver {
        private EmshStatusBroadcastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int emshStatus;
            int batteryPowerMode;
            if ("android.intent.extra.EMSH_STATUS".equalsIgnoreCase(action)) {
                emshStatus = intent.getIntExtra("SessionStatus", 0);
                batteryPowerMode = intent.getIntExtra("BatteryPowerMode", -1);
                // When the 8 bit is clear, the warning dialog is shown and oldStatue is set to 17,
                // so the next status with the bit set counts as a change unless its mode is also
                // 17.
                if ((emshStatus & 8) == 0) {
                    oldStatue = 17;
                    MLog.e("unknown status");
                    MUtil.warningDialog(StockActivity.this);
                    return;
                }

                // A repeated mode only cancels the warning dialog; a changed mode is recorded and
                // its message shown, while mode 1 and unlisted values are recorded silently.
                if (batteryPowerMode == oldStatue) {
                    MUtil.cancelWaringDialog();
                } else {
                    oldStatue = batteryPowerMode;
                    switch (batteryPowerMode) {
                        case 0:
                            MLog.e("standby status 1 ifPowerOn = " + ifPowerOn);
                            break;
                        case 1:
                        default:
                            return;
                        case 2:
                            MUtil.show(R.string.poweron_success);
                            return;
                        case 3:
                        case 4:
                            // Modes 3 and 4 both mark the module as not powered on.
                            ifPowerOn = false;
                            MLog.e("charging status");
                            MUtil.show(R.string.charing);
                            break;
                        case 5:
                            MLog.e("charging full status");
                            MUtil.show(R.string.charing_full);
                    }
                }
            }

        }
    }

    /**
     * Starts at -1, so the first status with the 8 bit set counts as a change unless
     * BatteryPowerMode is -1, which is also the default for a missing extra.
     */
    private int oldStatue = -1;
}
