/*
 * Receives a map of key to URL, or an int failure code such as GrsRequestTask's -5.
 */
package com.huawei.hms.framework.network.grs;

import java.util.Map;

public interface IQueryUrlsCallBack {
    void onCallBackSuccess(Map<String, String> urls);

    void onCallBackFail(int code);
}
