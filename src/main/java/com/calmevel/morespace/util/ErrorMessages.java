package com.calmevel.morespace.util;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;

/**
 * Turns the error codes of server replies, and the local codes the request layer sets, into text
 * for the user.
 */
public class ErrorMessages {

    /**
     * The text for an error code. Local network codes get their own text, a server code the string
     * resource of its name; a code without one is shown as it is, and a missing code gives a
     * general message.
     */
    public static String getErrorMessage(String code) {
        if (TextFormatter.isBlank(code)) {
            return MainApplication.getInstance().getString(R.string.error_unknown);
        }
        switch (code) {
            case "NETWORK_ERROR":
            case "NO_RESPONSE":
                return MainApplication.getInstance().getString(R.string.no_network);
            case "PARSER_ERROR":
                return MainApplication.getInstance().getString(R.string.error_parser);
            default:
                // A code (or a key such as "username_" + code) with a string resource of that name
                // shows its text.
                MainApplication app = MainApplication.getInstance();
                int textId = app.getResources().getIdentifier(code, "string", app.getPackageName());
                return textId != 0 ? app.getString(textId) : code;
        }
    }

    /**
     * Shows the text for the error code as a toast.
     */
    public static void handleError(String code) {
        ToastUtil.showToast(getErrorMessage(code));
    }
}
