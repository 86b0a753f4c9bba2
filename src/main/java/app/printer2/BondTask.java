/*
 * Runnable that sets the pending connection's PIN code on one device through
 * BluetoothUtils.setPinString.
 */
package app.printer2;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.BluetoothUtils;

public final class BondTask implements Runnable {

	public PrinterManager manager;
	public BluetoothDevice device;

	public BondTask(PrinterManager mgr, BluetoothDevice dev) {
		this.manager = mgr;
		this.device = dev;
	}

	@Override
	public final void run() {
        // pinCode is read when the task runs, not when it is built.
        BluetoothUtils.setPinString(this.device, manager.pendingConnect.pinCode);
	}
}
