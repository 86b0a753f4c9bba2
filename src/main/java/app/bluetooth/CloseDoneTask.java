/*
 * Completes a disconnect after CloseGattTask has closed the gatt: it returns the state machine to
 * 16777216 and reports Disconnected.
 */
package app.bluetooth;

import app.printer2.DeviceHolder;

public final class CloseDoneTask implements Runnable {
    public CloseGattTask closeTask;

    public CloseDoneTask(CloseGattTask closeTask) {
        this.closeTask = closeTask;
    }

    @Override
    public final void run() {
        closeTask.channel.changeState(16777216);
        closeTask.channel.setConnectionState(DeviceHolder.ConnectionState.Disconnected);
    }
}
