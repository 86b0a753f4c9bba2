/*
 * Reads the channel's input endpoint and routes what arrives back to the owning UsbDataChannel.
 * onData unwraps raw bytes into the packet parser, whose results return as onMessage and onLog,
 * and a read failure reports Disconnected.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.printer2.DeviceHolder;
import app.util.StringUtils;
import printer.protocol.Packet;

/**
 * 
 * [异步数据读取对象]
 * 
 */
public final class UsbInputListener extends UsbTransport {
	public UsbDataChannel owner;

	/**
	 * 数据通道的读取线程
	 */
	public UsbInputListener(UsbDataChannel owner, UsbDeviceConnection connection, UsbEndpoint endpoint) {
		super(connection, endpoint);
		this.owner = owner;
	}

	/**
	 * 设备断开连接的回调对象
	 */
	@Override
	public final void onDisconnected() {
		owner.onStateChanged(DeviceHolder.ConnectionState.Disconnected);
	}

	/**
	 * 获取到一条指令
	 */
	@Override
	public final void onMessage(Packet packet) {
		owner.sendPacket(packet);
	}

	@Override
	public final void onLog(String message) {
		owner.setName(message);
	}

	@Override
	public final void onData(byte[] data, int length) {
		// HID接口：首字节为30的是数据块，16~29的是设备日志
		if (owner.interfaceClass == 3) {
			if (length >= 2) {
				if (data[0] == 30) {
					int l = data[1] & 0xff;
					if (l > length - 2)
						l = length - 2;
					this.callbacks.feedRange(data, 2, l);
					return;
				} else if (data[0] >= 16 && data[0] < 30) {
					UsbDataChannel.LOG.logInfo("DEVLOG-" + (data[0] - 16) + " " + StringUtils.readCString(data, 2, length));
					return;
				}
			}
		} else {
			this.callbacks.feedRange(data, 0, length);
		}
	}
}
