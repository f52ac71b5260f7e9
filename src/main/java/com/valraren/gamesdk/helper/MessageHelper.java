package com.valraren.gamesdk.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user, shown as toasts.
 */
public class MessageHelper {

    public static void showMessage(Context context, String message) {
        // A null context is ignored, and no message is shown.
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the message for a server error code that the screen has no text for.
     */
    public static void showErrorByCode(Context context, int errorCode) {
        String message;
        // Only -2 has its own text. Every other code gets the generic text with the code put into
        // it, e.g. 5 gives "... (mã lỗi 5) ...".
        switch (errorCode) {
            case -2:
                message = "Phiên đăng nhập đã hết hạn. Vui lòng đăng nhập lại.";
                break;
            default:
                message = "Có lỗi xảy ra (mã lỗi " + errorCode + "). Vui lòng thử lại sau!";
                break;
        }
        showMessage(context, message);
    }
}
