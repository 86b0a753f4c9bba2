/*
 * Classic Bluetooth socket transport that reports each state change and received packet to the
 * manager, with itself as the sender. setName is empty, so names given to it are dropped.
 */
package app.printer2;

import android.bluetooth.BluetoothSocket;

import app.bluetooth.SocketConnection;
import app.printer2.DeviceHolder.ConnectionState;
import printer.protocol.Packet;

public final class SppConnection extends SocketConnection {

	public PrinterManager manager;

	public SppConnection(PrinterManager mgr, BluetoothSocket socket) {
		super(socket);
		this.manager = mgr;
	}

	@Override
	public final void setName(String name) {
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
