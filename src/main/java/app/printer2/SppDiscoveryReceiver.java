/*
 * Handles classic Bluetooth discovery broadcasts for found devices and name changes. Each one
 * becomes a scan result carrying the signal strength read from the intent and is posted to the
 * manager as an SppResultTask. Broadcasts that arrive after the manager clears discoveryReceiver
 * are ignored.
 */
package app.printer2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bluetooth.BluetoothUtils;
import app.printer2.ExtendedPrinter.PrinterAddressRssi;

public final class SppDiscoveryReceiver extends BroadcastReceiver {

	public final PrinterManager manager;

	public SppDiscoveryReceiver(PrinterManager mgr) {
		this.manager = mgr;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (this.manager.discoveryReceiver == null)
			return;

		String action = intent.getAction();
		// A name change is handled like a new find, so one device can be reported more than once.
		if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action) || BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (PrinterManager.LOG.isVerboseEnabled() && device != null) {
				String line = String.format("%s: %s, %s, %s", "SPP discovery", device.getName(), device.getAddress(), BluetoothUtils.toDeviceKind(device));
				PrinterManager.LOG.logVerbose(line);
			}

			int rssi = PrinterManager.readRssi(intent);
			PrinterAddressRssi res = PrinterManager.toScanResult(device, rssi);

			if (res != null) {
				this.manager.post(new SppResultTask(this, res));
			}
		}
	}
}
