/*
 * Holds the app name, three country codes and a query timeout that select a route, with helpers to
 * compare, copy and turn them into a storage key.
 */
package com.huawei.hms.framework.network.grs;

import android.content.Context;

import java.util.Objects;

public class GrsBaseInfo implements Cloneable {
    public String appName;
    public String serCountry;
    public String regCountry;
    public String issueCountry;
    public int queryTimeout;

    public int getQueryTimeout() {
        return queryTimeout;
    }

    public int uniqueCode() {
        // Leaves out queryTimeout, so infos that differ only in timeout share a code.
        return Objects.hash(appName, serCountry, regCountry, issueCountry);
    }

    /**
     * Compares field by field with null-safe Objects.equals; other itself must not be null.
     */
    public boolean compare(GrsBaseInfo other) {
        return Objects.equals(appName, other.appName)
                && Objects.equals(serCountry, other.serCountry) && Objects.equals(regCountry, other.regCountry)
                && Objects.equals(issueCountry, other.issueCountry) && queryTimeout == other.queryTimeout;
    }

    @Override
    public GrsBaseInfo clone() throws CloneNotSupportedException {
        // Shallow copy; the String fields are immutable, so sharing them is harmless.
        return (GrsBaseInfo) super.clone();
    }

    public GrsBaseInfo copy() {
        // Builds the copy field by field, so callers have no CloneNotSupportedException to handle.
        GrsBaseInfo info = new GrsBaseInfo();
        info.appName = appName;
        info.serCountry = serCountry;
        info.regCountry = regCountry;
        info.issueCountry = issueCountry;
        info.queryTimeout = queryTimeout;
        return info;
    }

    public String getGrsParasKey(boolean withAppName, boolean withCountries, Context context) {
        StringBuilder key = new StringBuilder();
        if (withAppName) {
            key.append(appName);
        }
        if (withCountries) {
            key.append(serCountry).append(regCountry).append(issueCountry);
        }
        // appName "app", countries "CN", "CN", "CN" and package "p" give "appCNCNCNp"; a null
        // field appends "null". GrsCache and GrsServerRequester key their data by this string.
        return key.append(context.getPackageName()).toString();
    }
}
