package app.device;

import app.R;

/** Keys of the printer settings, read through ConfigStore and Preferences. */
public final class DeviceConstants {
	public static final int nameRulesKey = R.string.printer_name_rules;
	public static final int lsppWhitelistKey = R.string.printer_lspp_whitelist;
	public static final int deviceFilterKey = R.string.printer_device_filter;
	public static final int lsppSupportedKey = R.string.printer_lspp_supported;
}
