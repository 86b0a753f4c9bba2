/*
 * Forwards system USB attach and detach broadcasts to its UsbMonitor. An attached device that
 * passes isSupportedDevice goes to requestAccess, which may lead to onPermissionGranted. A
 * detached supported device is reported through onDeviceDetached. Other actions and unsupported
 * devices are ignored.
 */
package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * 
 * [USB设备插拔广播接收器]
 * 
 */
public final class UsbAttachReceiver extends BroadcastReceiver {
	/**
	 * 地址获取对象
	 */
	public UsbMonitor monitor;

	public UsbAttachReceiver(UsbMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (this.monitor.isSupportedDevice(device))
				this.monitor.requestAccess(device);
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (this.monitor.isSupportedDevice(device)) {
				monitor.onDeviceDetached(device);
			}
		}
	}
}
