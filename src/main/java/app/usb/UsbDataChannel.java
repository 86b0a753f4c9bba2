/*
 * Sends bytes to a USB device over one interface chosen by findChannelConfig. When that interface
 * also has an input endpoint, it receives bytes through a UsbInputListener whose read thread
 * starts in the constructor. The constructor claims the interface and sizes the HID buffer, write
 * splits data into transfers, and disconnect releases the interface and closes the connection. The
 * connection field doubles as the open flag: write refuses to send once it is null, and the read
 * thread stops when the transport's own copy is cleared. HID interfaces wrap every transfer in a
 * two-byte header, while other classes send raw slices.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import app.util.Countable;
import app.util.DzLogger;
import app.util.HexUtils;
import o4.DeviceConfig;
import printer.protocol.PrinterConnection;

/**
 * 
 * [USB数据通道]
 * 
 */
public abstract class UsbDataChannel implements PrinterConnection {
	/**
	 * 日志记录器
	 */
	public static final DzLogger LOG = DzLogger.getLogger("DzPrinter.DataChannelUSB");

	/**
	 * 当前使用的USB接口
	 */
	public UsbInterface usbInterface;
	/**
	 * 接口类型ID
	 */
	public final int interfaceClass;

	/**
	 * 当前使用的USB接口中的输出端口
	 */
	public UsbEndpoint outEndpoint;
	/**
	 * 当前USB设备接口中数据包的大小
	 */
	public int packetSize;

	/**
	 * 当前连接的设备
	 */
	public UsbDevice device;
	/**
	 * 当前连接的设备对象
	 */
	public UsbDeviceConnection connection;
	/**
	 * 传输数据使用的临时缓冲区
	 */
	public byte[] buffer;

	/**
	 * 数据通道的读取线程
	 */
	public UsbTransport transport;

	/**
	 * 构造一个发送数据用的USB通道对象<br>
	 * 
	 * @param device 关联的设备对象
	 * @param connection 设备连接对象
	 * @param config 通道配置对象
	 */
	public UsbDataChannel(UsbDevice device, UsbDeviceConnection connection, ChannelConfig config) {
		this(device, connection, config.productName, config.usbInterface, config.inEndpoint, config.outEndpoint);
	}

	/**
	 * 从设备的各接口中选择数据通道使用的接口及端点。<br>
	 * 
	 * 按接口类型依次优先选择打印机类(7)、HID类(3)、CDC数据类(10)的接口；
	 * 同时具有输入和输出端点的接口优先，其次为只有输出端点的接口，最后为只有输入端点的接口。
	 * 
	 * @param device 设备对象
	 * @return 返回选中的通道配置，如果没有可用的接口则返回null.
	 */
	public static ChannelConfig findChannelConfig(UsbDevice device) {
		int interfaceCount = device.getInterfaceCount();
		// There are nine candidate slots. The slot is the class rank (printer 0, HID 1, CDC data
		// 2), plus 3 when the interface has only an output endpoint or plus 6 when it has only an
		// input endpoint, so a lower slot always wins.
		UsbInterface[] interfaces = new UsbInterface[9];
		UsbEndpoint[] inEndpoints = new UsbEndpoint[9];
		UsbEndpoint[] outEndpoints = new UsbEndpoint[9];
		String productName = device.getProductName();

		for (int i = 0; i < interfaceCount; i++) {
			UsbInterface usbInterface = device.getInterface(i);
			int interfaceClass = usbInterface.getInterfaceClass();
			int priority;
			if (interfaceClass == 7) {
				priority = 0;
			} else if (interfaceClass == 3) {
				priority = 1;
			} else if (interfaceClass == 10) {
				priority = 2;
			} else {
				continue;
			}
			// The first printer, HID or CDC interface name becomes the fallback product name, even
			// if that interface is later skipped for its endpoints.
			if (TextUtils.isEmpty(productName))
				productName = usbInterface.getName();

			UsbEndpoint inEndpoint = null;
			UsbEndpoint outEndpoint = null;
			int endpointCount = usbInterface.getEndpointCount();
			// Only the first input and the first output endpoint of each interface are kept.
			for (int j = 0; j < endpointCount; j++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(j);
				if (endpoint.getDirection() == 128) {
					// 输入端点
					if (inEndpoint == null)
						inEndpoint = endpoint;
				} else if (outEndpoint == null) {
					outEndpoint = endpoint;
				}
			}

			if (outEndpoint != null) {
				// 打印机类接口的4号输出端点不使用
				if (priority == 0 && outEndpoint.getEndpointNumber() == 4)
					continue;
				if (inEndpoint == null)
					priority += 3;
			} else {
				if (inEndpoint == null)
					continue;
				priority += 6;
			}
			// Only the first interface to reach a slot is kept, so among equal candidates the
			// lowest interface index wins.
			if (interfaces[priority] == null) {
				interfaces[priority] = usbInterface;
				inEndpoints[priority] = inEndpoint;
				outEndpoints[priority] = outEndpoint;
			}
		}

		if (TextUtils.isEmpty(productName))
			productName = device.getDeviceName();

		// Example: an HID interface with both endpoints sits in slot 1 and beats a printer
		// interface with only an output endpoint in slot 3. Null means no printer, HID or CDC
		// interface had a usable endpoint.
		for (int i = 0; i < 9; i++) {
			if (interfaces[i] != null)
				return new ChannelConfig(productName, interfaces[i], inEndpoints[i], outEndpoints[i]);
		}
		return null;
	}

	/**
	 * 构造一个发送数据用的USB通道对象<br>
	 * 
	 * @param device 关联的设备对象
	 * @param connection 设备连接对象
	 * @param productName 设备描述信息
	 * @param usbInterface 使用的接口
	 * @param inEndpoint 输入端点
	 * @param outEndpoint 输出端点
	 */
	public UsbDataChannel(UsbDevice device, UsbDeviceConnection connection, String productName, UsbInterface usbInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
		this.device = device;
		this.connection = connection;

		// 记录需要使用的接口和输出端点
		this.usbInterface = usbInterface;
		this.interfaceClass = usbInterface.getInterfaceClass();

		this.outEndpoint = outEndpoint;
		if (inEndpoint != null)
			inEndpoint.getMaxPacketSize();
		// A channel without an output endpoint gets packetSize 0, which makes every write return
		// false.
		this.packetSize = outEndpoint == null ? 0 : outEndpoint.getMaxPacketSize();
		// Passing true asks the system to detach any kernel driver bound to the interface before
		// claiming it.
		connection.claimInterface(usbInterface, true);

		// 启动读取线程
		transport = inEndpoint == null ? null : new UsbInputListener(this, connection, inEndpoint);

		// 如果数据包的长度已经获得，则分配缓存区
		buffer = packetSize > 0 && interfaceClass == 3 ? new byte[packetSize] : null;
	}

	/**
	 * 设置与本通道相关的设置。<br>
	 * 
	 * @param printerParam 当前连接的打印机的相关参数
	 * 
	 * @return 如果当前接口为打印机类接口则返回true，否则返回false.
	 */
	@Override
	public final boolean configure(DeviceConfig.Options printerParam) {
		return interfaceClass == 7;
	}

	/**
	 * 获取当前数据通道关联的系统内部设备名。<br>
	 * 
	 * 有些可以通信的设备可能没有设备名。
	 * 
	 * @return 返回当前通道的设备名。
	 */
	@Override
	public final String getName() {
		return device == null ? null : UsbMonitor.getDeviceName(device);
	}

	/**
	 * 判断设备是否已经打开
	 * 
	 * @return 返回当前设备是已打开。
	 */
	public final boolean isConnected() {
		return connection != null;
	}

	/**
	 * 关闭设备
	 */
	@Override
	public final void disconnect() {
		// The interface is released before the connection is closed. Clearing the connection marks
		// the channel closed, so repeated calls do nothing; the read thread stops with it.
		if (isConnected()) {
			if (transport != null)
				transport.connection = null;
			connection.releaseInterface(usbInterface);
			UsbMonitor.closeConnection(connection);
			connection = null;
		}
	}

	/**
	 * 发送数据
	 * 
	 * @param data 需要发送的数据
	 * @param start 需要发送的数据的起始位置
	 * @param length 需要发送的数据的长度
	 * 
	 * @return 如果发送成功，则返回true，如果不能发送或者发送失败，则返回false.
	 */
	@Override
	public final boolean write(byte[] data, int start, int length) {
		if (!isConnected())
			return false;

		// 如果无数据块长度信息，则返回false
		if (packetSize <= 0)
			return false;

		try {
			int l;
			// Example with packetSize 64 and length 100: the first block carries 62 payload bytes.
			// The second carries 38, with buffer bytes 40 to 63 zeroed so leftovers of the first
			// block are not resent.
			if (interfaceClass == 3) {
				// HID接口按数据块传输，每块的前两个字节为标志(30)和有效数据长度
				while (length > 0) {
					buffer[0] = 30;

					if (length >= (packetSize - 2)) {
						l = packetSize - 2;
						buffer[1] = (byte) l;
						HexUtils.copyRange(buffer, 2, data, start, start + l);
					} else {
						l = length;
						buffer[1] = (byte) l;
						// 数据块中未使用的部分清零
						for (int i = 2 + l; i < buffer.length; i++) {
							buffer[i] = 0;
						}
						HexUtils.copyRange(buffer, 2, data, start, start + l);
					}

					// The whole packet is always sent, with a 1000 ms timeout, even when the
					// payload is short.
					l = connection.bulkTransfer(outEndpoint, buffer, 0, packetSize, 1000);
					if (l < 0) {
						return false;
					} else {
						if (l > 0) {
							// A partial HID transfer counts as failure. A full one advances by
							// packetSize-2 payload bytes, so after the last short block length
							// drops to zero or below (38-62 = -24 in the example above), which
							// ends the loop.
							if (l != packetSize) {
								return false;
							}
							l -= 2;
						}
						length -= l;
						start += l;
					}
				}
			} else {
				while (length > 0) {
					// Example with packetSize 64 and length 150: the slices are 64, 64 and 22, and
					// the count actually transferred is what advances start.
					l = Math.min(length, packetSize);

					l = connection.bulkTransfer(outEndpoint, data, start, l, 1000);
					if (l < 0) {
						return false;
					} else {
						length -= l;
						start += l;
					}
				}
			}
			return true;
		} catch (Throwable tr) {
			LOG.logInfo("writeData() exception!");
			return false;
		}
	}

	/**
	 * 设置或者修改数据回调处理对象
	 * 
	 * @param listener 设置新的数据回调处理对象，null表示不需要数据回调
	 */
	@Override
	public final void setListener(Countable listener) {
		// Without an input endpoint there is no transport, so the listener is dropped.
		if (transport != null)
			transport.setListener(listener);
	}

	/**
	 * Holds the result of findChannelConfig. Either inEndpoint or outEndpoint may be null, but
	 * never both.
	 */
	public static final class ChannelConfig {
		public final UsbInterface usbInterface;
		public final UsbEndpoint inEndpoint;
		public final UsbEndpoint outEndpoint;
		public final String productName;

		public ChannelConfig(String productName, UsbInterface usbInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
			this.productName = productName;
			this.usbInterface = usbInterface;
			this.inEndpoint = inEndpoint;
			this.outEndpoint = outEndpoint;
		}
	}
}
