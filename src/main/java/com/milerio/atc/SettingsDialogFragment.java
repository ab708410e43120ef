/*
 * Modal settings sheet opened from the home screen's settings button. It shows the synced rack
 * count and the device ID, and handles four fixed RFID power presets, three language choices, a
 * shortcut to the tag database sync screen, and logout. Each chosen power level is written to
 * SharedPreferences, to MMKV, to MyApp's static fields and, when a reader manager exists, to the
 * reader itself. The pills for the current power level and language are restyled through
 * stylePill. Changing the language restarts SelectMainActivity, and logging out clears the task
 * and opens LoginActivity. onStart sizes and dims the dialog window after it has been created.
 */
package com.milerio.atc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.milerio.atc.util.DeviceUtils;
import com.milerio.atc.util.LocaleHelper;
import com.tencent.mmkv.MMKV;
import com.uhf.base.UHFManager;

/**
 * Flat modal settings — RFID power, language, sync database, logout.
 */
public class SettingsDialogFragment extends DialogFragment {

    /**
     * Pill views kept as fields so the highlight methods can restyle them after each selection.
     * They stay null until onCreateView has run, which stylePill tolerates.
     */
    private TextView btnPowerLow;
    private TextView btnPowerMedium;
    private TextView btnPowerFar;
    private TextView btnPowerMax;
    private TextView btnLangTh;
    private TextView btnLangEn;
    private TextView btnLangZh;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // getContext() can be null here if the fragment is not yet attached, in which case the
        // locale step is skipped. Otherwise the saved language is applied before super.onCreate.
        if (getContext() != null) {
            String savedLang = LocaleHelper.getSavedLanguage(getContext());
            LocaleHelper.setLocale(getContext(), savedLang);
        }
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FlatModalDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Context context = requireContext();

        // The locale is applied again on the context used for inflation, so the inflated strings
        // follow the saved language.
        String savedLang = LocaleHelper.getSavedLanguage(context);
        LocaleHelper.setLocale(context, savedLang);

        View v = inflater.inflate(R.layout.dialog_flat_settings, container, false);

        v.findViewById(R.id.btnCloseSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final RackDatabase rackDatabase = new RackDatabase(context);
        // The count is read once when the view is built; it is not refreshed while the dialog
        // stays open.
        int dbCount = rackDatabase.getRackCount();
        TextView tvSyncedAssetCount = v.findViewById(R.id.tvSyncedAssetCount);
        tvSyncedAssetCount.setText(getString(R.string.settings_sync_db_count, dbCount));

        View rowSyncDatabase = v.findViewById(R.id.rowSyncDatabase);
        rowSyncDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog is dismissed first, and the sync fragment is then shown on the
                // activity's fragment manager under the tag "tags_db_fragment". SelectMainActivity
                // looks for that tag to hold back its session-expired dialog.
                dismiss();
                if (getActivity() != null) {
                    TagsDBFragment fragment = new TagsDBFragment();
                    fragment.show(getActivity().getSupportFragmentManager(), "tags_db_fragment");
                }
            }
        });

        btnPowerLow = v.findViewById(R.id.btnPowerLow);
        btnPowerMedium = v.findViewById(R.id.btnPowerMedium);
        btnPowerFar = v.findViewById(R.id.btnPowerFar);
        btnPowerMax = v.findViewById(R.id.btnPowerMax);

        final SharedPreferences uhfPrefs = context.getSharedPreferences("uhf_settings", Context.MODE_PRIVATE);
        // Without a saved value, the level defaults to 10, which the Low pill represents.
        int currentPower = uhfPrefs.getInt("saved_power", 10);
        highlightPowerSelection(currentPower);

        View.OnClickListener powerPreset = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids are mapped to levels Medium 18, Far 25 and Max 30. Any other id, including
                // Low, keeps the default of 10.
                int powerSize = 10;
                int id = view.getId();
                if (id == R.id.btnPowerMedium) {
                    powerSize = 18;
                } else if (id == R.id.btnPowerFar) {
                    powerSize = 25;
                } else if (id == R.id.btnPowerMax) {
                    powerSize = 30;
                }
                // The same level is stored in four places: the "uhf_settings" preference, the MMKV
                // keys "power" and "setPower", and the static fields MyApp.powerChange and
                // MyApp.powerSize.
                uhfPrefs.edit().putInt("saved_power", powerSize).apply();
                MMKV.defaultMMKV().encode("power", powerSize);
                MMKV.defaultMMKV().encode("setPower", powerSize);
                MyApp.powerChange = true;
                MyApp.powerSize = powerSize;
                // A missing reader manager or a failing powerSet is ignored. The stored values,
                // the highlight and the success toast still apply, so the toast does not confirm
                // that the hardware changed.
                try {
                    UHFManager uhfMangerImpl = MyApp.getMyApp().getUhfMangerImpl();
                    if (uhfMangerImpl != null) {
                        uhfMangerImpl.powerSet(powerSize);
                    }
                } catch (Exception ignored) {
                }
                highlightPowerSelection(powerSize);
                Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show();
            }
        };
        btnPowerLow.setOnClickListener(powerPreset);
        btnPowerMedium.setOnClickListener(powerPreset);
        btnPowerFar.setOnClickListener(powerPreset);
        btnPowerMax.setOnClickListener(powerPreset);

        btnLangTh = v.findViewById(R.id.btnLangTh);
        btnLangEn = v.findViewById(R.id.btnLangEn);
        btnLangZh = v.findViewById(R.id.btnLangZh);

        String currentLang = LocaleHelper.getSavedLanguage(context);
        highlightLanguageSelection(currentLang);

        btnLangTh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("th");
            }
        });
        btnLangEn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("en");
            }
        });
        btnLangZh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyLanguage("zh");
            }
        });

        TextView tvDeviceIdInfo = v.findViewById(R.id.tvDeviceIdInfo);
        String androidId = DeviceUtils.getAndroidID(context);
        tvDeviceIdInfo.setText(getString(R.string.settings_device_id, androidId));

        v.findViewById(R.id.btnLogoutFlat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLogout(context);
            }
        });

        return v;
    }

    private void highlightPowerSelection(int power) {
        // Low is active for 10 and for any value that is not a preset. A saved 20, for example,
        // highlights Low, so exactly one power pill is always active.
        stylePill(btnPowerLow, power == 10 || (power != 18 && power != 25 && power != 30));
        stylePill(btnPowerMedium, power == 18);
        stylePill(btnPowerFar, power == 25);
        stylePill(btnPowerMax, power == 30);
    }

    private void highlightLanguageSelection(String lang) {
        // The comparisons ignore case. A saved language that is not one of th, en or zh leaves all
        // three pills inactive.
        stylePill(btnLangTh, "th".equalsIgnoreCase(lang));
        stylePill(btnLangEn, "en".equalsIgnoreCase(lang));
        stylePill(btnLangZh, "zh".equalsIgnoreCase(lang));
    }

    private void stylePill(TextView pill, boolean active) {
        // Nothing is drawn before the views exist or after the fragment has detached, because
        // getContext() then returns null.
        if (pill == null || getContext() == null) {
            return;
        }
        pill.setBackgroundResource(active ? R.drawable.bg_flat_filter_active : R.drawable.bg_flat_filter_inactive);
        pill.setTextColor(ContextCompat.getColor(getContext(),
                active ? R.color.flat_surface_white : R.color.flat_text_secondary));
    }

    private void applyLanguage(String newLang) {
        if (getActivity() == null) {
            return;
        }
        String currentLang = LocaleHelper.getSavedLanguage(getActivity());
        // Choosing the language already saved does nothing, which avoids a needless restart.
        if (newLang.equalsIgnoreCase(currentLang)) {
            return;
        }
        LocaleHelper.setLocale(getActivity(), newLang);
        dismiss();
        // The host activity is finished and a new SelectMainActivity is started, so its onCreate
        // runs again and reads the newly saved language. The fade animation replaces the default
        // transition.
        Intent intent = new Intent(getActivity(), SelectMainActivity.class);
        getActivity().finish();
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void confirmLogout(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.confirm_logout))
                .setMessage(getString(R.string.confirm_logout_msg))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Stored login details are deleted before LoginActivity starts. With
                        // NEW_TASK and CLEAR_TASK, the previous screens are removed from the task.
                        // Choosing "no" closes only the confirmation.
                        dismiss();
                        PrefManager prefManager = new PrefManager(context.getApplicationContext());
                        prefManager.deleteLoginDetails();
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The dialog's window exists by onStart, so the size and dimming are set here. The width
        // is 92% of the screen, truncated; for example, a 1080 px wide screen gives (int) 993.6 =
        // 993 px.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.6f);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int dialogWidth = (int) (displayMetrics.widthPixels * 0.92f);
            window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
