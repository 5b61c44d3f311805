// Stand-in for the taurus framework's StringUtil, which cannot be had: only the member the project calls.
package com.taurus.core.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
