package com.valraren.gamesdk.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The SDK's dialogs: a message with one button, and a confirmation with two. The listener gets
 * BUTTON_POSITIVE or BUTTON_NEGATIVE; where a cancel listener is given, Hủy cancels the box and
 * only that listener runs.
 */
public class DialogHelper {
    private static final String OK = "Đồng ý";
    private static final String CANCEL = "Hủy";

    public static void showMessageDialog(Context context, String title, CharSequence message,
                                         DialogInterface.OnClickListener listener) {
        // There is a single button. Dismissing with Back or an outside tap calls no listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(OK, listener)
                .show();
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener listener) {
        showConfirmDialog(context, title, message, listener, null);
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(OK, listener)
                .setNegativeButton(CANCEL, cancelListener == null ? listener : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(cancelListener)
                .show();
    }

    public static void showConfirmDialog(Context context, int messageResId,
                                         DialogInterface.OnClickListener listener) {
        // There is no title. Both buttons reach listener, which tells them apart by which.
        new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(OK, listener)
                .setNegativeButton(CANCEL, listener)
                .show();
    }
}
