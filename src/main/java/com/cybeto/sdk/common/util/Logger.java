package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

public class Logger {

    /**
     * Fills the {0}, {1}, ... placeholders of the message with the args and writes it to the
     * Android log at error level under the tag.
     */
    public static void error(String tag, Throwable e, String message, Object... args) {
        Log.e(tag, MessageFormat.format(message, args), e);
    }
}
