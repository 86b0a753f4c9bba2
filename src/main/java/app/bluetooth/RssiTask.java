/*
 * Passes an RSSI reading and its status as event 5 while its gatt is current. The reading is boxed
 * as the event object, which handleRssiEvent checks for Integer.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class RssiTask implements Runnable {
    public BleDataChannel.GattCallback callback;
    public BluetoothGatt gatt;
    public int rssi, status;

    public RssiTask(BleDataChannel.GattCallback callback, BluetoothGatt gatt, int status, int rssi) {
        this.callback = callback;
        this.gatt = gatt;
        this.rssi = rssi;
        this.status = status;
    }

    @Override
    public final void run() {
        if (callback.channel.isCurrentGatt(gatt)) {
            callback.channel.handleStateEvent(5, status, rssi);
        }
    }
}
