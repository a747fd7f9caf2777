package com.cybeto.sdk.common.util;

import android.content.Context;

public class Utils {

    /**
     * The mode for preferences files that the app's processes share.
     */
    @SuppressWarnings("deprecation")
    public static int getMultiProcessPrefMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    /**
     * False for null, empty and whitespace-only text.
     */
    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }
}
