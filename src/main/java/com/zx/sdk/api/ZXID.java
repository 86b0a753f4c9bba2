/*
 * Serializable holder for an identifier value with its version, tags, a JSON string of aids and an
 * expiry time in epoch seconds; toString returns only the value.
 */
package com.zx.sdk.api;

import android.text.TextUtils;

import com.zx.core.http.ErrorLogger;

import java.io.Serializable;

import org.json.JSONObject;

public class ZXID implements Serializable {

    private String value;

    private long expiredTime;

    private String version;

    private String tags;

    private String aids;

    /**
     * Parses the stored string on every call. Null, empty or malformed text yields an empty
     * JSONObject, and parse errors are logged.
     */
    public JSONObject getAids() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(aids)) {
                jsonObject = new JSONObject(aids);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return jsonObject;
    }

    public void setAids(String aids) {
        this.aids = aids;
    }

    public long getExpiredTime() {
        return  expiredTime;
    }

    public String getValue() {
        return  value;
    }

    public String getTags() {
        return tags;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getVersion() {
        return version;
    }

    public boolean isExpired() {
        // The current time is reduced to seconds before comparing, so expiredTime must be in epoch
        // seconds; an unset expiredTime of 0 always reads as expired.
        return System.currentTimeMillis() / 1000  >= expiredTime;
    }

    @Override
    public String toString() {
        return getValue();
    }

}
