/*
 * Reports a descriptor write status as event 3 while its gatt is current; handleDescriptorEvent
 * then writes the next descriptor without checking that status.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class DescriptorWriteTask implements Runnable {
    public BleDataChannel.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;

    public DescriptorWriteTask(BleDataChannel.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        if (callback.channel.isCurrentGatt(gatt)) {
            callback.channel.dispatchEvent(3, status);
        }
    }
}
