package printer.core;

import app.printer2.DeviceHolder;

public final class PrinterTypes {

	/** The link a job is printed over; its value is the address type code. */
	public enum Connection {
		SPP(DeviceHolder.AddressType.SPP), BLE(DeviceHolder.AddressType.BLE), USB(DeviceHolder.AddressType.USB);

		public final DeviceHolder.AddressType addressType;

		Connection(DeviceHolder.AddressType addressType) {
			this.addressType = addressType;
		}

		public static int toValue(Connection connection) {
			return connection == null ? 0 : connection.addressType.getCode();
		}
	}

	public static class JobInfo {
		public String name;
		public Connection connection;
		public String model;
	}
}
