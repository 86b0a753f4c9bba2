/*
 * Handles the permission result broadcast requested by UsbMonitor.requestAccess and forwards
 * granted, supported devices to onPermissionGranted.
 */
package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * 
 * [USB设备权限请求广播接收器]
 * 
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
	/**
	 * 地址获取对象
	 */
	public UsbMonitor monitor;

	public UsbPermissionReceiver(UsbMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
			// The grant flag defaults to false when absent, and denials are ignored. Permission
			// and support are checked again before forwarding.
			if (this.monitor.usbManager.hasPermission(device) && this.monitor.isSupportedDevice(device)) {
				monitor.onPermissionGranted(device);
			}
		}
	}
}
