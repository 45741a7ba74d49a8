/*
 * Wraps a spinner ProgressDialog that is created and shown on the first show call and closed by
 * dismiss; the dialog reference is never cleared, so after the first show every later show call
 * does nothing.
 */
package com.zentaro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.util.Log;

import com.zentaro.main.R;

public class LoadingDialog {
    public static final String TAG = "LoadingDialog";
    ProgressDialog dialog;
    String message;

    public LoadingDialog(String message) {
        this.message = message;
    }

    public void dismiss() {
        try {
            Log.d(TAG, "dismiss: " + dialog);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Dimiss " + e);
        }
    }

    public void show(Activity activity) {
        Log.d(TAG, "show dialog: " + dialog);
        if (dialog == null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog = new ProgressDialog(activity, R.style.ProgressDialogTheme);
            } else {
                dialog = new ProgressDialog(activity);
                dialog.setMessage(message);
            }
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            dialog.setCancelable(true);
            dialog.show();
        }
    }

}
