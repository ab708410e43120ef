package com.milerio.atc.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.milerio.atc.MyApp;
import com.milerio.atc.R;

/**
 * Dialogs and toasts shared by the scan screen. Callable from any thread: the work is posted to the
 * main thread.
 */
public class MUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ProgressDialog progressDialog;
    private static AlertDialog warningDialog;

    public static void showProgressDialog(final String msg, final Context context) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                cancelProgress();
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(msg);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    public static void cancleDialog() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                cancelProgress();
            }
        });
    }

    private static void cancelProgress() {
        dismiss(progressDialog);
        progressDialog = null;
    }

    /** Dismisses a dialog that is showing; its window may already be gone with its activity. */
    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /** The reader reported a power state it does not know: warn until a known state comes. */
    public static void warningDialog(final Context context) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (warningDialog != null && warningDialog.isShowing()) {
                    return;
                }
                warningDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.warning_title)
                        .setMessage(R.string.warning_msg)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    public static void cancelWaringDialog() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                dismiss(warningDialog);
                warningDialog = null;
            }
        });
    }

    public static void show(final int resId) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyApp.getMyApp(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Asks the handheld's key service to map its scan keys to these key codes. */
    public static void updateBarGunKeycode(int leftKeycode, int rightKeycode) {
        Intent intent = new Intent("android.intent.action.BARCODE_KEYCODE_UPDATE");
        intent.putExtra("leftKeycode", leftKeycode);
        intent.putExtra("rightKeycode", rightKeycode);
        MyApp.getMyApp().sendBroadcast(intent);
    }
}
