/*
 * Stand-in for the vivo push SDK's IPushActionListener (com.vivo.push), which the registry does not
 * serve: the answer to PushClient.turnOnPush.
 */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
