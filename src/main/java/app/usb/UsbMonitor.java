/*
 * Tracks USB devices this application supports and obtains permission to use them, reporting to
 * subclasses through onPermissionGranted and onDeviceDetached. The constructor registers a
 * UsbAttachReceiver for attach and detach broadcasts and a UsbPermissionReceiver for the
 * permission action used by requestAccess; unregister removes both. An attach passes through
 * isSupportedDevice to requestAccess, which either reports an existing grant at once or asks the
 * system, whose answer comes back through the permission receiver. findDevice and
 * findFirstSupported scan the current device list on demand.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import java.util.HashMap;

import app.barcode.BarcodeWriter;
import app.printer2.SettingIds;
import app.util.DzApplication;
import app.util.StringUtils;

/**
 * 
 * [USB设备监视器]
 * <p>
 * 
 * [主要功能]
 * <p>
 * 
 *         1.主要功能：<br>
 *         1).查找并确定所有可用的USB地址<br>
 *         2).监视所有可用的USB地址的添加或移除<br>
 *         3).用户可设置是否只在前台显示时才请求USB权限<br>
 *         <p>
 * 
 * [使用示例]
 * <p>
 * 释放示例：<br>
 * 
 * <pre>
 * addresses.unregister();
 * </pre>
 * 
 */
public abstract class UsbMonitor {
	/**
	 * 保存Activity指针
	 */
	public Context context;

	/**
	 * USB管理对象指针
	 */
	public final UsbManager usbManager;

	/**
	 * 设置是否只在前台显示时才请求USB权限。
	 */
	public boolean onlyWhenVisible = BarcodeWriter.getBooleanOrDefault(SettingIds.usbOnlyWhenVisible, true);

	/**
	 * monitor the device attach and detach
	 */
	public BroadcastReceiver attachReceiver;

	/**
	 * permission receiver
	 */
	public BroadcastReceiver permissionReceiver;

	/**
	 * 构造函数：构造函数
	 */
	public UsbMonitor(Context context) {
		this.attachReceiver = new UsbAttachReceiver(this);
		this.permissionReceiver = new UsbPermissionReceiver(this);
		this.context = context;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Without a USB service no receiver is registered, and the lookups below return null.
		if (this.usbManager == null) {
			return;
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(attachReceiver, intentFilter);

		// The same action string goes into the PendingIntent built in requestAccess, which routes
		// permission results to permissionReceiver.
		intentFilter = new IntentFilter("com.dothantech.usb.action");
		context.registerReceiver(permissionReceiver, intentFilter);
	}

	/**
	 * 查找符合条件的USB设备
	 * 
	 * @param deviceName 设备名，如果为null或者空串，则返回null。
	 * @return 返回设备名相同且为目标USB设备的设备对象
	 */
	public final UsbDevice findDevice(String deviceName, boolean supported) {
		if (this.usbManager == null) {
			return null;
		}
		if (TextUtils.isEmpty(deviceName)) {
			return null;
		}

		try {
			HashMap<String, UsbDevice> devices = this.usbManager.getDeviceList();
			if (devices == null) {
				return null;
			}
			for (UsbDevice device : devices.values()) {
				// Names are compared with null-safe equality. The first match that also passes
				// isSupportedDevice is returned, and any exception is logged and gives null.
				if (StringUtils.equalsNullSafe(deviceName, getDeviceName(device))) {
					if (isSupportedDevice(device)) {
						return device;
					}
				}
			}
			return null;
		} catch (Throwable tr) {
			UsbDataChannel.LOG.logError(tr.getMessage());
			return null;
		}
	}

	/**
	 * 取消注册地址监听
	 */
	public final void unregister() {
		this.context.unregisterReceiver(attachReceiver);
		this.context.unregisterReceiver(permissionReceiver);
	}

	/**
	 * 查找符合条件的USB设备
	 * 
	 * @return 返回当前第一个满足Supported要求的USB设备
	 */
	public final UsbDevice findFirstSupported() {
		if (this.usbManager == null) {
			return null;
		}
		try {
			HashMap<String, UsbDevice> devices = this.usbManager.getDeviceList();
			if (devices == null) {
				return null;
			}
			// HashMap iteration order decides which device counts as first when several are
			// supported.
			for (UsbDevice device : devices.values()) {
				if (isSupportedDevice(device)) {
					return device;
				}
			}
			return null;
		} catch (Throwable tr) {
			UsbDataChannel.LOG.logError(tr.getMessage());
			return null;
		}
	}

	/**
	 * 判断是否为目标USB设备
	 * 
	 * @param device 设备对象
	 * @return 返回是否为目标USB设备
	 */
	public boolean isSupportedDevice(UsbDevice device) {
		if (device == null)
			return false;

		int id = device.getVendorId();
		int pid = device.getProductId();
		// Devices with vendor 0x0483 and a product ID from 0x5A00 to 0x5AFE skip the version
		// check. All others must report a version string that ends in a value computed from both
		// IDs.
		if (id != 0x0483 || pid < 0x5A00 || pid >= 0x5AFF) {
			// 根据厂商ID和产品ID校验设备的版本号，此范围之内的设备不校验
			int hash = ((id >>> 12) + (id >>> 8) + (id >>> 4) + id + (pid >>> 12) + (pid >>> 8) + (pid >>> 4) + pid) & 0x07;
			int xor = id ^ pid;
			int code = (xor ^ xor >>> 8) & 0xFF;
			String version = hash + "." + ((code >>> 4) & 0x0F) + (code & 0x0F);

			String s = device.getVersion();
			if (!s.endsWith(version)) {
				return false;
			}
		}

		String s = device.getManufacturerName();
		// A null manufacturer name becomes empty and fails. Otherwise the upper-cased name must
		// contain one of five fixed substrings.
		s = StringUtils.nullToEmpty(StringUtils.toUpperCaseSafe(s));
		return s.indexOf("DETONG") >= 0 || s.indexOf("DOTHANTECH") >= 0 || s.indexOf("YINLIFUN") >= 0 || s.indexOf("PINGJIANG") >= 0 || s.indexOf("PINGDONG") >= 0;
	}

	/**
	 * 请求访问
	 * 
	 * @param device 设备对象
	 * @return 如果已经具有访问权限或者已发出权限请求，则返回true。
	 */
	public final boolean requestAccess(UsbDevice device) {
		if (device == null || this.usbManager == null)
			return false;

		// With onlyWhenVisible set, no request is made unless the screen state is Visible.
		if (DzApplication.getScreenState() != DzApplication.ScreenState.Visible && onlyWhenVisible) {
			// 不在前台且限定只在前台显示时请求设备访问权限，则不处理
			return false;
		}

		try {
			// An existing grant calls onPermissionGranted synchronously. Otherwise the answer
			// arrives later at UsbPermissionReceiver, so true means granted or requested.
			if (this.usbManager.hasPermission(device)) {
				onPermissionGranted(device);
			} else {
				Intent intent = new Intent("com.dothantech.usb.action");
				PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
				this.usbManager.requestPermission(device, pIntent);
			}
			return true;
		} catch (Throwable tr) {
			UsbDataChannel.LOG.logError(tr.getMessage());
			return false;
		}
	}

	/**
	 * 获取USB连接对象
	 */
	public static UsbDeviceConnection openDevice(UsbManager usbManager, UsbDevice device) {
		// Returns null for null arguments or when openDevice throws. UsbDataChannel.disconnect
		// closes such a connection through closeConnection.
		if (usbManager != null && device != null) {
			try {
				return usbManager.openDevice(device);
			} catch (Throwable tr) {
				UsbDataChannel.LOG.logError(tr.getMessage());
			}
		}
		return null;
	}

	/**
	 * 关闭USB连接对象
	 */
	public static void closeConnection(UsbDeviceConnection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Throwable tr) {
				UsbDataChannel.LOG.logError(tr.getMessage());
			}
		}
	}

	/**
	 * 获取USB设备对象信息。
	 */
	public static String getDeviceName(UsbDevice device) {
		if (device == null)
			return null;
		try {
			return device.getDeviceName();
		} catch (Throwable tr) {
			UsbDataChannel.LOG.logError(tr.getMessage());
			return null;
		}
	}

	/**
	 * 已获得设备访问权限
	 */
	public abstract void onPermissionGranted(UsbDevice device);

	/**
	 * 设备已移除
	 */
	public abstract void onDeviceDetached(UsbDevice device);
}
