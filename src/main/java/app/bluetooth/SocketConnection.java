package app.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

import app.printer2.DeviceHolder;
import app.util.Countable;
import app.util.DzLogger;
import o4.DeviceConfig;
import printer.protocol.Packet;
import printer.protocol.PrinterConnection;
import printer.protocol.StreamPacketReader;

/**
 * The classic Bluetooth (SPP) link over a connected RFCOMM socket: writes go to its output
 * stream, and a read thread turns what the printer sends into packets and text commands.
 */
public abstract class SocketConnection implements PrinterConnection {

	public static final DzLogger LOG = DzLogger.getLogger("DzPrinter.DataChannelSPP");

	public BluetoothSocket socket;
	public final String address;

	public final StreamPacketReader reader = new StreamPacketReader() {
		@Override
		public void onPacket(Packet data) {
			sendPacket(data);
		}

		@Override
		public void onCommand(String command) {
			setName(command);
		}
	};

	public SocketConnection(BluetoothSocket socket) {
		this.socket = socket;
		this.address = BluetoothUtils.getDeviceAddress(socket.getRemoteDevice());
		Thread readThread = new Thread("DzPrinter.SppReader") {
			@Override
			public void run() {
				readLoop();
			}
		};
		readThread.setDaemon(true);
		readThread.start();
	}

	/** Reads until the stream fails or ends, then reports the link as disconnected. */
	public final void readLoop() {
		byte[] data = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int count;
			while ((count = in.read(data)) >= 0) {
				if (count > 0) {
					synchronized (reader) {
						reader.feedRange(data, 0, count);
					}
				}
			}
		} catch (Throwable e) {
			LOG.logInfo("SPP read ended: " + e);
		}
		if (socket != null) {
			disconnect();
			setConnectionState(DeviceHolder.ConnectionState.Disconnected);
		}
	}

	@Override
	public String getName() {
		return address;
	}

	/** A socket link reports no write's end, so this option is never met. */
	@Override
	public boolean configure(DeviceConfig.Options options) {
		return false;
	}

	@Override
	public boolean write(byte[] content, int offset, int count) {
		BluetoothSocket s = socket;
		if (s == null || content == null || count <= 0) {
			return false;
		}
		try {
			OutputStream out = s.getOutputStream();
			out.write(content, offset, count);
			out.flush();
			return true;
		} catch (Throwable e) {
			LOG.logWarn("SPP write failed: " + e);
			return false;
		}
	}

	@Override
	public void disconnect() {
		BluetoothSocket s = socket;
		socket = null;
		BluetoothUtils.closeSocket(s);
	}

	@Override
	public void setListener(Countable listener) {
		synchronized (reader) {
			reader.setHandler(listener);
		}
	}
}
