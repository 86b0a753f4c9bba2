/*
 * Stand-in for the Getui push SDK's BindAliasCmdMessage (com.igexin.sdk.message), which the registry does not
 * serve: the result of binding an alias (its sn and result code).
 */
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {
    public BindAliasCmdMessage(String sn, String code) {
        super(sn, code);
    }
}
