/*
 * Routes BleDataChannel callbacks to PrinterManager. Signal readings and write results are posted
 * only while this object is the manager's current transport, so a superseded connection stops
 * reporting them. State changes and packets are passed on directly from any instance, with this
 * instance given as the sender.
 */
package app.printer2;

import android.content.Context;

import app.bluetooth.BleDataChannel;
import app.bluetooth.BluetoothUtils;
import app.printer2.DeviceHolder.ConnectionState;
import app.printer2.ExtendedPrinter.PrinterAddressRssi;
import printer.protocol.Packet;

/**
 * BLE transport that reports state, packets, signal strength readings and write results to the manager.
 */
public final class ManagedConnection extends BleDataChannel {

	public final PrinterManager manager;

	public ManagedConnection(PrinterManager mgr, Context ctx) {
		super(ctx);
		this.manager = mgr;
	}

	@Override
	public final void onRssiRead(int rssi) {
		if (this == this.manager.transport) {
			String addr = BluetoothUtils.getDeviceAddress(this.device);
			// makeScanResult may return null, and then no reading is posted.
			PrinterAddressRssi res = this.manager.makeScanResult(addr, rssi);
			if (res != null) {
				this.manager.post(new ResultInfoTask(this, res));
			}
		}
	}

	/**
	 * Empty, so names passed in are dropped.
	 */
	@Override
	public final void setName(String name) {
	}

	@Override
	public final void notifyWriteResult(boolean flag) {
		// Checked when the write result arrives, not when the task later runs.
		if (this == this.manager.transport) {
			this.manager.post(new WriteResultTask(this, flag));
		}
	}

	@Override
	public final void onStateChanged(ConnectionState state) {
		String name = this.getName();
		this.manager.onTransportState(this, name, state);
	}

	@Override
	public final void onPacketReceived(Packet pkt) {
		this.manager.onReadData(this, pkt);
	}
}
