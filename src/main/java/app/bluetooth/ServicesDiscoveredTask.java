/*
 * Reports the service discovery status as event 2 while its gatt is current; handleServiceEvent
 * selects characteristics only when that status is GATT_SUCCESS.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class ServicesDiscoveredTask implements Runnable {
    public BleDataChannel.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;

    public ServicesDiscoveredTask(BleDataChannel.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        if (callback.channel.isCurrentGatt(gatt)) {
            callback.channel.dispatchEvent(2, status);
        }
    }
}
