/*
 * Stand-in for the Getui push SDK's BindAliasCmdMessage (com.igexin.sdk.message), which the registry does not
 * serve: the result of binding an alias (its sn and result code).
 */
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    public BindAliasCmdMessage(String sn, String code) {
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
