/*
 * Stores the result of connectGatt. A null gatt returns the state machine to 16777216 and reports
 * Disconnected. Otherwise device and gatt are set together under the channel's lock and chunkSize
 * goes back to 20. Callbacks that arrive before this runs are dropped.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

import app.printer2.DeviceHolder;

public final class GattAssignTask implements Runnable {
    public ConnectTask connectTask;
    public BluetoothGatt gatt;

    public GattAssignTask(ConnectTask connectTask, BluetoothGatt gatt) {
        this.connectTask = connectTask;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        if (gatt == null) {
            connectTask.channel.changeState(16777216);
            connectTask.channel.setConnectionState(DeviceHolder.ConnectionState.Disconnected);
        } else {
            synchronized (connectTask.channel) {
                connectTask.channel.device = connectTask.device;
                connectTask.channel.gatt = gatt;
                connectTask.channel.chunkSize = 20;
            }
        }
    }
}
