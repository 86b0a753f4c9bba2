/*
 * Runnable posted by BleScanCallback that gives one BLE scan result to the manager's onEvent and
 * then its notifyResult, both as Info.
 */
package app.printer2;

import app.printer2.DeviceHolder.EventStatus;
import app.printer2.ExtendedPrinter.PrinterAddressRssi;

public final class BleResultTask implements Runnable {

	public BleScanCallback scanCallback;
	public PrinterAddressRssi result;

	public BleResultTask(BleScanCallback cb, PrinterAddressRssi res) {
		this.scanCallback = cb;
		this.result = res;
	}

	@Override
	public final void run() {
		// If the scan was stopped after this task was posted, the result is dropped.
		if (this.scanCallback.manager.leScanCallback == null)
			return;

		this.scanCallback.manager.onEvent(EventStatus.Info, this.result);
		this.scanCallback.manager.notifyResult(EventStatus.Info, this.result);
	}
}
