package app.device;

import app.barcode.BarcodeWriter;

public final class DeviceSupport {

	/** Whether names on the LSPP white list connect over LSPP, as the settings say. */
	public static boolean isLsppSupported() {
		return BarcodeWriter.getBooleanOrDefault(DeviceConstants.lsppSupportedKey, false);
	}
}
