/*
 * Builds every AlertDialog through openDialog. The single and double variants pass "" for the
 * buttons they don't use, so openDialog leaves them out. They also pass icon -1 for no icon and
 * cancelable false, so back or an outside tap does not close the dialog.
 */
package com.evvolin.kiosoft2.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.evvolin.kiosoft2.R;

/**
 * Message dialogs. An empty title, message or button text leaves that part out.
 */
public class CommonDialog {

    /** One OK button. */
    public static void openSingleDialog(Context context, String title, String message) {
        // A null dismiss listener means nothing runs when the dialog closes.
        openSingleDialog(context, title, message, null);
    }

    /** One OK button; the listener runs when the dialog goes away. */
    public static void openSingleDialog(Context context, String title, String message, DialogInterface.OnDismissListener dismissListener) {
        // Only OK remains, because the neutral and negative texts are empty. A null click listener
        // still closes the dialog when OK is tapped.
        openDialog(context, context.getString(R.string.dialog_ok), "", "", title, message, -1, false, null, null, null, dismissListener);
    }

    /** Positive and negative buttons. */
    public static void openDoubleDialog(Context context, String positiveText, String negativeText, String title, String message,
                                        DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
                                        DialogInterface.OnDismissListener dismissListener) {
        // The neutral slot is passed "", so a double dialog never has a middle button.
        openDialog(context, positiveText, "", negativeText, title, message, -1, false, positiveListener, null, negativeListener, dismissListener);
    }

    /** Up to three buttons; icon -1 shows none. */
    public static void openDialog(Context context, String positiveText, String neutralText, String negativeText, String title, String message,
                                  int icon, boolean cancelable, DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener,
                                  DialogInterface.OnDismissListener dismissListener) {
        // The dismiss listener is set even when null. It runs however the dialog closes, after any
        // button's click listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(cancelable)
                .setOnDismissListener(dismissListener);
        // TextUtils.isEmpty treats null and "" alike, so a null title, message or button text is
        // left out too.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // icon is a drawable resource id, and -1 is the value for no icon.
        if (icon != -1) {
            builder.setIcon(icon);
        }
        // A button with empty text is dropped even when a listener is given, so that listener
        // never runs.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // show() builds and displays the dialog at once, so the context must be able to host a
        // window, such as a live Activity.
        builder.show();
    }
}
