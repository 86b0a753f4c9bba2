/*
 * Opens the GATT connection with autoConnect off and a new GattCallback, then posts GattAssignTask
 * through postRunnable. Until that task runs, callbacks for the new gatt fail isCurrentGatt.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public final class ConnectTask implements Runnable {
    public final BleDataChannel channel;
    public final BluetoothDevice device;

    public ConnectTask(BleDataChannel channel, BluetoothDevice device) {
        this.channel = channel;
        this.device = device;
    }

    @Override
    public final void run() {
        BluetoothGatt gatt = device.connectGatt(channel.context, false, channel.new GattCallback());
        // deal with result
        channel.postRunnable(new GattAssignTask(this, gatt));
    }
}
