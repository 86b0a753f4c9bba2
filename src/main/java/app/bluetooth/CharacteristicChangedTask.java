/*
 * Carries one notification's bytes from the GATT callback to the state machine. run() drops them
 * if the gatt was replaced in the meantime; otherwise it delivers them as event 258, which
 * handleDataEvent feeds to the reader.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class CharacteristicChangedTask implements Runnable {
    public BleDataChannel.GattCallback callback;
    public BluetoothGatt gatt;
    public byte[] value;

    public CharacteristicChangedTask(BleDataChannel.GattCallback callback, BluetoothGatt gatt, byte[] value) {
        this.callback = callback;
        this.gatt = gatt;
        this.value = value;
    }

    @Override
    public final void run() {
        if (callback.channel.isCurrentGatt(gatt)) {
            callback.channel.handleStateEvent(258, 0, value);
        }
    }
}
