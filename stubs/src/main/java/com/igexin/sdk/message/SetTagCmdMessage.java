/*
 * Stand-in for the Getui push SDK's SetTagCmdMessage (com.igexin.sdk.message), which the registry does not
 * serve: the result of setting tags (its sn and result code).
 */
package com.igexin.sdk.message;

public class SetTagCmdMessage extends GTCmdMessage {
    public SetTagCmdMessage(String sn, String code) {
        super(sn, code);
    }
}
