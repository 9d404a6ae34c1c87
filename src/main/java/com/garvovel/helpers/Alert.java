package com.garvovel.helpers;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Simple message dialogs.
 */
public class Alert {
    /** Shows a dialog with the given title and message, closed by its OK button. */
    public static void ok(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
