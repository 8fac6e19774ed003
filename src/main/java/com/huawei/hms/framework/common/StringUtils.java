package com.huawei.hms.framework.common;

public final class StringUtils {
    // Keeps the first half of a message for logs and hides the rest.
    public static String anonymizeMessage(String msg) {
        if (msg == null) {
            return "";
        }
        int shown = msg.length() / 2;
        return msg.substring(0, shown) + "*".repeat(msg.length() - shown);
    }
}
