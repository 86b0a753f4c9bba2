/*
 * USB transport that reports each state change and received packet to the manager, with itself as
 * the sender, through the same calls the Bluetooth transports use. Its setName is empty, so names
 * given to it are dropped.
 */
package app.printer2;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.printer2.DeviceHolder.ConnectionState;
import printer.protocol.Packet;
import app.usb.UsbDataChannel;

public final class UsbConnection extends UsbDataChannel {

	public PrinterManager manager;

	public UsbConnection(PrinterManager mgr, UsbDevice device, UsbDeviceConnection conn, ChannelConfig channel) {
		super(device, conn, channel);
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
