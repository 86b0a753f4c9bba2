/*
 * Stand-in for the Getui push SDK's GTCmdMessage (com.igexin.sdk.message), which the registry does not
 * serve: the base of the command results that the SDK hands to the receiving service, with the sn
 * and result code of the command where it has them.
 */
package com.igexin.sdk.message;

public class GTCmdMessage implements java.io.Serializable {
    private final String sn;
    private final String code;

    public GTCmdMessage(String sn, String code) {
        this.sn = sn;
        this.code = code;
    }

    public String getSn() {
        return sn;
    }

    public String getCode() {
        return code;
    }
}
