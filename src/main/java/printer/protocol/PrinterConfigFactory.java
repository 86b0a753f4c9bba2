/*
 * Supplies printer configurations from one static default. buildConfig clones defaultConfig, and
 * for a non-null job it overwrites name, connection type, model and dpi on that copy rather than
 * on the shared default.
 */
package printer.protocol;

import app.barcode.BarcodeWriter;
import app.bluetooth.BluetoothUtils;
import printer.core.PrinterDefaults;
import printer.core.PrinterInfo;
import printer.core.PrinterTypes;

public final class PrinterConfigFactory {

	public static int[] commandOrder = new int[]{2, 3, 0};
	public static int[] statusOrder = new int[]{22, 12};
	public static int[] feedOrder = new int[]{17, 1};
	/**
	 * Resolution and print width are read from PrinterDefaults through getIntOrDefault, with 203
	 * and 384 given as its defaults.
	 */
	public static PrinterInfo.Config defaultConfig = new PrinterInfo.Config(
			2,
			"DPXX-XXXXXXXX",
			"2.0",
			"2.0.20160118",
			"",
			0,
			BarcodeWriter.getIntOrDefault(PrinterDefaults.resolution, 203),
			BarcodeWriter.getIntOrDefault(PrinterDefaults.printWidth, 384),
			5,
			15,
			5,
			2,
			5,
			2,
			300,
			0,
			15,
			17,
			commandOrder,
			statusOrder,
			feedOrder,
			"",
			"",
			"",
			0,
			0,
			0,
			0,
			0);

	public static PrinterInfo.Config buildConfig(PrinterTypes.JobInfo printJob) {
		PrinterInfo.Config config = defaultConfig.clone();
		// A null job yields an unchanged copy of the defaults.
		if (printJob != null) {
			config.name = printJob.name;
			config.connectionType = PrinterTypes.Connection.toValue(printJob.connection);
			config.model = printJob.model;
			final BluetoothUtils.ConnectionOptions connectionOptions = new BluetoothUtils.ConnectionOptions();
			// The resolution comes from the device type resolved for the model name.
			BluetoothUtils.resolveDeviceType(config.model, connectionOptions);
			config.dpi = connectionOptions.dpi;
		}

		return config;
	}
}
