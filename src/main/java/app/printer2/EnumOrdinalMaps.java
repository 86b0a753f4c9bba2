/*
 * Lookup tables from enum ordinals to small case numbers, one table per enum, filled once when the
 * class loads. Each array has one slot per enum constant. Each listed constant gets a number from
 * 1 upward in the order written, and every other slot stays 0. Each store is wrapped on its own,
 * so a constant missing at run time raises NoSuchFieldError, leaves only its own slot at 0 and
 * does not stop the rest.
 */
package app.printer2;

import app.bluetooth.BluetoothUtils.ConnectionType;
import app.printer2.DeviceHolder.AddressType;
import app.printer2.DeviceHolder.ConnectionState;
import app.printer2.DeviceHolder.EventStatus;

@SuppressWarnings("javadoc")
public final class EnumOrdinalMaps {

	/**
	 * Example: DEVICE_KIND_MAP[ConnectionType.BLE.ordinal()] is 3 whatever ordinal BLE has, and a
	 * 0 read from any table means the constant has no listed number.
	 */
	public static final int[] DEVICE_KIND_MAP = new int[ConnectionType.values().length];
	public static final int[] STATUS_TYPE_MAP;
	public static final int[] CONNECTION_STATE_MAP;
	public static final int[] ADDRESS_TYPE_MAP;

	static {
		try {
			DEVICE_KIND_MAP[ConnectionType.LSPP.ordinal()] = 1;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			DEVICE_KIND_MAP[ConnectionType.SPP.ordinal()] = 2;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			DEVICE_KIND_MAP[ConnectionType.BLE.ordinal()] = 3;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			DEVICE_KIND_MAP[ConnectionType.Dual.ordinal()] = 4;
		} catch (NoSuchFieldError ignore) {
		}
		// EventStatus values not listed here, such as Success, map to 0.
		STATUS_TYPE_MAP = new int[EventStatus.values().length];
		try {
			STATUS_TYPE_MAP[EventStatus.Failed.ordinal()] = 1;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			STATUS_TYPE_MAP[EventStatus.Timeout.ordinal()] = 2;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			STATUS_TYPE_MAP[EventStatus.Start.ordinal()] = 3;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			STATUS_TYPE_MAP[EventStatus.Info.ordinal()] = 4;
		} catch (NoSuchFieldError ignore) {
		}
		CONNECTION_STATE_MAP = new int[ConnectionState.values().length];
		try {
			CONNECTION_STATE_MAP[ConnectionState.Disconnected.ordinal()] = 1;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			CONNECTION_STATE_MAP[ConnectionState.Connecting.ordinal()] = 2;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			CONNECTION_STATE_MAP[ConnectionState.Connected.ordinal()] = 3;
		} catch (NoSuchFieldError ignore) {
		}
		ADDRESS_TYPE_MAP = new int[AddressType.values().length];
		try {
			ADDRESS_TYPE_MAP[AddressType.BLE.ordinal()] = 1;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			ADDRESS_TYPE_MAP[AddressType.DUAL.ordinal()] = 2;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			ADDRESS_TYPE_MAP[AddressType.SPP.ordinal()] = 3;
		} catch (NoSuchFieldError ignore) {
		}
		try {
			ADDRESS_TYPE_MAP[AddressType.USB.ordinal()] = 4;
		} catch (NoSuchFieldError ignore) {
		}
	}
}
