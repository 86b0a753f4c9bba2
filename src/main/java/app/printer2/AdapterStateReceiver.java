/*
 * Turns system Bluetooth broadcasts into calls on the PrinterManager. Adapter power changes go to
 * notifyAdapterState, and bond state changes and pairing requests go to onBondStateChanged with
 * the device, a state and a reason. Actions are compared ignoring case, and states outside the
 * handled values are dropped.
 */
package app.printer2;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AdapterStateReceiver extends BroadcastReceiver {

	public PrinterManager manager;

	public AdapterStateReceiver(PrinterManager mgr) {
		this.manager = mgr;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {
			// A missing extra gives -1, which no case matches, so nothing is forwarded.
			int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
			switch (state) {
				// Off is only logged; the manager is told only of the other three adapter states.
				case 10:
					PrinterManager.LOG.logDebug("BluetoothAdapter.STATE_OFF");
					break;
				case 11:
					PrinterManager.LOG.logDebug("BluetoothAdapter.STATE_TURNING_ON");
					this.manager.notifyAdapterState(state);
					break;
				case 12:
					PrinterManager.LOG.logDebug("BluetoothAdapter.STATE_ON");
					this.manager.notifyAdapterState(state);
					break;
				case 13:
					PrinterManager.LOG.logDebug("BluetoothAdapter.STATE_TURNING_OFF");
					this.manager.notifyAdapterState(state);
					break;
			}
		}
		else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
			BluetoothDevice dev = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			int bstate = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1);
			// Passed on unchanged, and -1 when the extra is absent.
			int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", -1);
			switch (bstate) {
				case 12:
					PrinterManager.LOG.logDebug("BluetoothDevice.BOND_BONDED " + dev.toString());
					this.manager.onBondStateChanged(dev, bstate, reason);
					break;
				case 11:
					PrinterManager.LOG.logDebug("BluetoothDevice.BOND_BONDING " + dev.toString());
					this.manager.onBondStateChanged(dev, bstate, reason);
					break;
				case 10:
					PrinterManager.LOG.logDebug("BluetoothDevice.BOND_NONE " + dev.toString());
					this.manager.onBondStateChanged(dev, bstate, reason);
					break;
			}
		}
		else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.PAIRING_REQUEST")) {
			BluetoothDevice dev = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			PrinterManager.LOG.logDebug("BluetoothDevice.ACTION_PAIRING_REQUEST " + dev.toString());
			// A pairing request carries no bond state of its own, so it takes the bond path with
			// 10000 as the state and -1 as the reason.
			this.manager.onBondStateChanged(dev, 10000, -1);
		}
	}
}
