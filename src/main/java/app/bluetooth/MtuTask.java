package app.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Applies a negotiated MTU: the write chunk becomes the MTU less the 3-byte ATT header, and event 4
 * ends the MTU negotiation.
 */
public final class MtuTask implements Runnable {
    public BleDataChannel.GattCallback callback;
    public BluetoothGatt gatt;
    public int status, mtu;

    public MtuTask(BleDataChannel.GattCallback callback, BluetoothGatt gatt, int status, int mtu) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.mtu = mtu;
    }

    @Override
    public final void run() {
        if (callback.channel.isCurrentGatt(gatt)) {
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 3) {
                callback.channel.chunkSize = mtu - 3;
            }
            callback.channel.dispatchEvent(4, status);
        }
    }
}
