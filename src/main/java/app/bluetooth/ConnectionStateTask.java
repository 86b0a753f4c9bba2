/*
 * Turns a connection change into state-machine input. A successful status is dispatched as event 1
 * with the new profile state. The link is torn down with disconnect() when the status fails or the
 * new state is STATE_DISCONNECTED. Example: GATT_SUCCESS with STATE_CONNECTED gives only event 1.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class ConnectionStateTask implements Runnable {
    public BleDataChannel.GattCallback callback;
    public BluetoothGatt gatt;
    public int status, newState;

    public ConnectionStateTask(BleDataChannel.GattCallback callback, BluetoothGatt gatt, int status, int newState) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        if (callback.channel.isCurrentGatt(gatt)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.channel.dispatchEvent(1, newState);
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
            }
            callback.channel.disconnect();
        }
    }
}
