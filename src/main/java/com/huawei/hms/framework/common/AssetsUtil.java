/*
 * Lists the names under an asset folder, logging and returning an empty array when the listing
 * throws.
 */
package com.huawei.hms.framework.common;

import android.content.Context;

import java.io.IOException;

public final class AssetsUtil {
    public static String[] list(Context context, String path) {
        try {
            return context.getAssets().list(path);
        } catch (IOException e) {
            Logger.w("AssetsUtil", "list assets failed.", e);
            return new String[0];
        }
    }
}
