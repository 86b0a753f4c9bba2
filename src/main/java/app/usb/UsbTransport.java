/*
 * Base class for reading one USB input endpoint on a background UsbReadThread started by the
 * constructor. The thread keeps calling readBulk while connection is non-null and passes received
 * bytes to onData. Subclasses feed those bytes into callbacks, a StreamPacketReader that turns the
 * stream into onMessage and onLog calls. The owner stops the loop by setting connection to null,
 * and volatile makes that visible to the thread.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.util.Countable;
import printer.protocol.Packet;
import printer.protocol.StreamPacketReader;

/**
 * 
 * [异步数据读取对象]
 * 
 */
public abstract class UsbTransport {
	/**
	 * 数据回调处理对象
	 */
	public final StreamPacketReader callbacks = new UsbTransportCallbacks(this);

	/**
	 * USB连接对象
	 */
    public volatile UsbDeviceConnection connection;
	/**
	 * 输入输出端点
	 */
    public final UsbEndpoint endpoint;

    public UsbTransport(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		this(connection, endpoint, 8);
	}

	/**
	 * 数据通道的读取线程
	 */
    public UsbTransport(UsbDeviceConnection connection, UsbEndpoint endpoint, int priority) {
		this.connection = connection;
		this.endpoint = endpoint;

		// 启动读取线程，线程优先级固定为8
        UsbReadThread readThread = new UsbReadThread(this);
        readThread.setPriority(8);
        readThread.start();
	}

	/**
	 * 设置数据回调处理器对象
	 */
    public final void setListener(Countable listener) {
		callbacks.setHandler(listener);
	}

	public abstract void onDisconnected();

	public abstract void onMessage(Packet packet);

	public abstract void onLog(String message);

	public abstract void onData(byte[] data, int length);

	public final int readBulk(byte[] data, int length) {
		return this.connection.bulkTransfer(endpoint, data, data.length, 20);
	}
}
