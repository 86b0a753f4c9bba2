/*
 * Posted by disconnect() to the HandlerProvider handler. It closes the gatt and prints any
 * failure, then always posts CloseDoneTask through the channel, so the state reset happens even if
 * close() throws.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

// close gatt and then disconnect in channel thread

public final class CloseGattTask implements Runnable {
    public final BleDataChannel channel;
    public BluetoothGatt gatt;

    public CloseGattTask(BleDataChannel channel, BluetoothGatt gatt) {
        this.channel = channel;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        try {
            gatt.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        channel.postRunnable(new CloseDoneTask(this));
    }
}
