/*
 * Receives BLE scan hits and logs each one when verbose logging is on. Each usable hit becomes a
 * result that is posted to the manager as a BleResultTask rather than reported inside the
 * callback.
 */
package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.bluetooth.BluetoothUtils;
import app.printer2.ExtendedPrinter.PrinterAddressRssi;

@SuppressWarnings("javadoc")
public final class BleScanCallback implements BluetoothAdapter.LeScanCallback {

	public final PrinterManager manager;

	public BleScanCallback(PrinterManager mgr) {
		this.manager = mgr;
	}

	@Override
	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Hits that arrive after the manager clears leScanCallback are ignored.
		if (this.manager.leScanCallback == null)
			return;

		if (PrinterManager.LOG.isVerboseEnabled() && device != null) {
			String line = String.format("%s: %s, %s, %s", "BLE discovery", device.getName(), device.getAddress(), BluetoothUtils.toDeviceKind(device));
			PrinterManager.LOG.logVerbose(line);
		}

		// A null result means the device is skipped.
		PrinterAddressRssi res = PrinterManager.toScanResult(device, rssi);
		if (res != null) {
			this.manager.post(new BleResultTask(this, res));
		}
	}
}
