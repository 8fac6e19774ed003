/*
 * Receives one resolved URL, or an int failure code such as the -5 GrsQueryContext reports.
 */
package com.huawei.hms.framework.network.grs;

public interface IQueryUrlCallBack {
    void onCallBackSuccess(String url);

    void onCallBackFail(int code);
}
