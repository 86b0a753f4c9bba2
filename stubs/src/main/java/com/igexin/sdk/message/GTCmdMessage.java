/*
 * Stand-in for the Getui push SDK's GTCmdMessage (com.igexin.sdk.message), which the registry does not
 * serve: the base of the command results that the SDK hands to the receiving service.
 */
package com.igexin.sdk.message;

public class GTCmdMessage implements java.io.Serializable {
}
