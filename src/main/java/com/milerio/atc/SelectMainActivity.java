/*
 * Home screen that shows the signed-in user and location, a live network badge, and cards that
 * open the scan, history and report screens. onCreate binds the views once; onResume refreshes the
 * badge, checks the login state, starts a history sync when online and registers a connectivity
 * receiver, which onPause unregisters. The networkReceiver, onCreate and onResume all call
 * updateConnectionBadge to redraw the badge. When no login is found, either directly or after a
 * sync finishes, a modal dialog is shown. Confirming or cancelling that dialog replaces the whole
 * task with LoginActivity.
 */
package com.milerio.atc;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.milerio.atc.util.LocaleHelper;
import com.milerio.atc.util.TransferHistorySyncHelper;

/**
 * Home dashboard with connectivity monitoring, session validation and workflow launchers.
 */
public class SelectMainActivity extends AppCompatActivity {

    /** Scan mode extra for StockActivity: return or delivery. */
    public static final String EXTRA_WORKFLOW_TYPE = "workflow_type";
    /**
     * Values passed under EXTRA_WORKFLOW_TYPE by openScanWorkflow; StockActivity receives one of
     * these two strings.
     */
    public static final String WORKFLOW_RETURN = "return";
    public static final String WORKFLOW_DELIVERY = "delivery";

    private TextView tvUsername;
    private TextView tvLocation;
    private LinearLayout connBadge;
    private View connDot;
    private TextView tvConnStatus;
    private TextView tvConnSub;
    /**
     * Tracks whether networkReceiver is currently registered, so onResume never registers it twice
     * and onPause only unregisters it when it was registered.
     */
    private boolean networkReceiverRegistered = false;
    /**
     * Holds the session-expired dialog while it exists, so a second one is not stacked and
     * onDestroy or navigateToLogin can dismiss it. It is reset to null after each dismissal.
     */
    private Dialog sessionExpiredDialog;

    /**
     * BroadcastReceiver to monitor network connectivity changes
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every connectivity broadcast between onResume and onPause, so the badge
            // follows network changes while the screen is visible.
            updateConnectionBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved language is applied before super.onCreate and setContentView, so whatever
        // LocaleHelper changes is already in place when the layout and its strings are loaded.
        String savedLang = LocaleHelper.getSavedLanguage(this);
        LocaleHelper.setLocale(this, savedLang);

        super.onCreate(savedInstanceState);

        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.flat_navy_header));
        }

        setContentView(R.layout.select_activity_main);

        tvUsername = findViewById(R.id.username);
        tvLocation = findViewById(R.id.location);
        connBadge = findViewById(R.id.connBadge);
        connDot = findViewById(R.id.connDot);
        tvConnStatus = findViewById(R.id.tvConnStatus);
        tvConnSub = findViewById(R.id.tvConnSub);

        PrefManager prefManager = new PrefManager(getApplicationContext());
        String username = prefManager.getUsername();
        // Falls back to a demo user string when no username is stored, so the greeting never shows
        // an empty name.
        if (TextUtils.isEmpty(username)) {
            username = getString(R.string.home_demo_user);
        }
        String location = prefManager.getPrefValue("Location_name");
        // An empty or missing location name is shown as "-".
        if (TextUtils.isEmpty(location)) {
            location = "-";
        }

        tvUsername.setText(getString(R.string.home_hello_user, username));
        tvLocation.setText(location);

        ImageButton btnSettings = findViewById(R.id.btnHomeSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialogFragment settingsDialog = new SettingsDialogFragment();
                settingsDialog.show(getSupportFragmentManager(), "flat_settings_dialog");
            }
        });

        findViewById(R.id.cardReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanWorkflow(WORKFLOW_RETURN);
            }
        });

        findViewById(R.id.cardDelivery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanWorkflow(WORKFLOW_DELIVERY);
            }
        });

        findViewById(R.id.cardScanHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectMainActivity.this, ScanHistoryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cardReports).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectMainActivity.this, ReportsActivity.class);
                startActivity(intent);
            }
        });

        // Draws the badge once at creation; onResume redraws it right after, and the receiver
        // keeps it current while the screen is visible.
        updateConnectionBadge();
    }

    private void openScanWorkflow(String workflowType) {
        Intent intent = new Intent(this, StockActivity.class);
        intent.putExtra(EXTRA_WORKFLOW_TYPE, workflowType);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume because connectivity may have changed while the receiver was
        // unregistered.
        updateConnectionBadge();

        PrefManager prefManager = new PrefManager(getApplicationContext());
        // When not logged in, the method returns early, which also skips the sync and the receiver
        // registration. In that state networkReceiverRegistered stays false, so onPause has
        // nothing to unregister.
        if (!prefManager.isLoggedIn()) {
            showSessionExpiredDialogIfNeeded();
            return;
        }

        if (TransferHistorySyncHelper.isNetworkAvailable(this)) {
            TransferHistorySyncHelper.syncTenantHistoryFromSupabase(this, new TransferHistorySyncHelper.SyncCallback() {
                @Override
                public void onSyncCompleted(boolean historyChanged) {
                    // The sync callback may not arrive on the main thread, so the dialog work is
                    // posted to the UI thread. The isFinishing check stops a dialog being opened
                    // on an activity that is closing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            PrefManager pm = new PrefManager(getApplicationContext());
                            // Login state is read again once the sync finishes. No dialog is shown
                            // while the "tags_db_fragment" fragment (the database sync screen
                            // opened from SettingsDialogFragment) is attached.
                            if (!pm.isLoggedIn()
                                    && getSupportFragmentManager().findFragmentByTag("tags_db_fragment") == null) {
                                showSessionExpiredDialogIfNeeded();
                            }
                        }
                    });
                }
            });
        }

        if (!networkReceiverRegistered) {
            // Registration failures are swallowed; the flag is then left false, so the next
            // onResume tries again.
            try {
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(networkReceiver, filter);
                networkReceiverRegistered = true;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the destroyed activity; any
        // error during dismissal is ignored.
        if (sessionExpiredDialog != null && sessionExpiredDialog.isShowing()) {
            try {
                sessionExpiredDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
        sessionExpiredDialog = null;
        super.onDestroy();
    }

    /**
     * Builds and shows the session-expired modal; every exit from it leads to navigateToLogin.
     */
    private void showSessionExpiredDialogIfNeeded() {
        // Returns without doing anything while the activity is finishing or while a dialog is
        // already showing, so repeated calls from onResume and the sync callback yield at most one
        // dialog.
        if (isFinishing() || (sessionExpiredDialog != null && sessionExpiredDialog.isShowing())) {
            return;
        }

        sessionExpiredDialog = new Dialog(this, R.style.FlatModalDialogTheme);
        sessionExpiredDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sessionExpiredDialog.setContentView(R.layout.dialog_status_popup);
        // Back press cancels the dialog, which triggers onCancel and navigateToLogin, while
        // touches outside are ignored. The user can only leave through the login screen.
        sessionExpiredDialog.setCancelable(true);
        sessionExpiredDialog.setCanceledOnTouchOutside(false);

        Window window = sessionExpiredDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.6f);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The width is 86% of the screen, truncated to whole pixels; for example, a 1080 px
            // wide screen gives (int) 928.8 = 928 px. The height wraps the content.
            int width = (int) (metrics.widthPixels * 0.86f);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView tvBadge = sessionExpiredDialog.findViewById(R.id.popup_status_badge);
        TextView tvTitle = sessionExpiredDialog.findViewById(R.id.popup_title);
        TextView tvMessage = sessionExpiredDialog.findViewById(R.id.popup_message);
        Button btnOk = sessionExpiredDialog.findViewById(R.id.popup_ok_button);

        // Each view is null-checked because findViewById returns null if the inflated layout lacks
        // that id.
        if (tvBadge != null) {
            tvBadge.setText("!");
            tvBadge.setTextColor(ContextCompat.getColor(this, R.color.flat_error_red));
            tvBadge.setBackgroundResource(R.drawable.bg_status_error);
        }
        if (tvTitle != null) {
            tvTitle.setText(R.string.session_expired_title);
        }
        if (tvMessage != null) {
            tvMessage.setText(R.string.session_expired_msg);
        }
        if (btnOk != null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToLogin();
                }
            });
        }

        sessionExpiredDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                navigateToLogin();
            }
        });

        sessionExpiredDialog.show();
    }

    private void navigateToLogin() {
        // When called from onCancel, the dialog is already closed, so only the field reset
        // applies.
        if (sessionExpiredDialog != null && sessionExpiredDialog.isShowing()) {
            try {
                sessionExpiredDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
        sessionExpiredDialog = null;

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from the
        // login screen cannot return to this dashboard. finish() closes this instance explicitly.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is cleared even if unregisterReceiver throws, so the next onResume registers
        // the receiver again.
        if (networkReceiverRegistered) {
            try {
                unregisterReceiver(networkReceiver);
            } catch (Exception e) {
                // Ignore
            }
            networkReceiverRegistered = false;
        }
    }

    /**
     * Updates the connection status badge based on current network availability.
     */
    private void updateConnectionBadge() {
        // Whether the device is online is decided by TransferHistorySyncHelper.isNetworkAvailable.
        // When online, the sub-label shows the transport label from the same helper; when offline,
        // it shows a fixed "no network" string.
        boolean online = TransferHistorySyncHelper.isNetworkAvailable(this);
        if (online) {
            connBadge.setBackgroundResource(R.drawable.bg_flat_conn_online);
            connDot.setBackgroundResource(R.drawable.bg_flat_dot_online);
            tvConnStatus.setText(R.string.home_conn_connected);
            tvConnStatus.setTextColor(ContextCompat.getColor(this, R.color.flat_conn_online_text));
            tvConnSub.setText(TransferHistorySyncHelper.getNetworkTransportLabel(this));
        } else {
            connBadge.setBackgroundResource(R.drawable.bg_flat_conn_offline);
            connDot.setBackgroundResource(R.drawable.bg_flat_dot_offline);
            tvConnStatus.setText(R.string.home_conn_offline);
            tvConnStatus.setTextColor(ContextCompat.getColor(this, R.color.flat_error_red));
            tvConnSub.setText(R.string.home_conn_no_network);
        }
    }
}
