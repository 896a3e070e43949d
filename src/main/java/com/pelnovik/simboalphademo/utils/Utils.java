package com.pelnovik.simboalphademo.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import java.util.Date;

public class Utils {
    /**
     * Holds only the most recently shown dialog, and stopProgress dismisses that one.
     */
    public static ProgressDialog progress;

    /**
     * method to show a non-cancelable progress dialog
     */
    public static void showProgress(Context con) {
        progress = new ProgressDialog(con);
        progress.setMessage("Please Wait...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * method to stop progress when work completed
     */
    public static void stopProgress(Context con) {
        // Call only after showProgress has run, since progress is assigned there; a dialog already
        // closed is left alone.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * method to show a toast
     */
    public static void showToast(Context con, String message) {
        Toast.makeText(con, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * logging is disabled; this method does nothing
     */
    public static void showLog(String tag, String message) {
    }

    /**
     * method to check valid e-mail
     */
    public static boolean isValidEmail(CharSequence eMail) {
        // Null or empty input returns false before the pattern is tried.
        return !TextUtils.isEmpty(eMail) && Patterns.EMAIL_ADDRESS.matcher(eMail).matches();
    }

    /**
     * method to check valid phone number
     */
    public static boolean isValidPhoneNumber(CharSequence phone) {
        return !TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches();
    }

    public static long getCurrentTime() {
        Date date = new Date();
        // Milliseconds since the epoch, the same value System.currentTimeMillis() gives.
        return date.getTime();

    }//end of getCurrentTime();

}
