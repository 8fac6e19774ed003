/*
 * Process-wide singleton holding a brand and an app config name, both starting empty.
 */
package com.huawei.hms.framework.network.grs;

import android.text.TextUtils;

public final class GrsApp {
    private static final GrsApp INSTANCE = new GrsApp();

    private String brand = "";

    private String appConfigName = "";

    public static GrsApp getInstance() {
        return INSTANCE;
    }

    public String getBrand(String separator) {
        // A brand "x" with separator "/" gives "x/", the folder prefix LocalConfig.load reads
        // under; an empty brand gives no prefix.
        return TextUtils.isEmpty(brand) ? "" : brand + separator;
    }

    public String getAppConfigName() {
        return appConfigName;
    }
}
