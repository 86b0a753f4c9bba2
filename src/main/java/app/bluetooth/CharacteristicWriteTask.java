/*
 * Delivers a characteristic write status to the state machine as event 257, but only while its
 * gatt is still current; processEvent's write states act on that status.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class CharacteristicWriteTask implements Runnable {
    public BleDataChannel.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;

    public CharacteristicWriteTask(BleDataChannel.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        if (callback.channel.isCurrentGatt(gatt)) {
            callback.channel.dispatchEvent(257, status);
        }
    }
}
