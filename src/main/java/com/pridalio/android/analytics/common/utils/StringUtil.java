package com.pridalio.android.analytics.common.utils;

import java.nio.charset.StandardCharsets;

public final class StringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The length of the text in UTF-8 bytes.
     */
    public static int getTextByteLength(String text) {
        // This counts bytes rather than chars: "aé" has length 2 but gives 3.
        return text.getBytes(StandardCharsets.UTF_8).length;
    }
}
