/*
 * Holds a printer's configuration for a print job. Config passes every printer parameter straight
 * to ExtendedPrinter.PrinterParam's constructor and adds job fields for the name, link type, model
 * and dpi. The constructor never sets these fields, so they keep their defaults until a caller
 * assigns them.
 */
package printer.core;

import app.printer2.ExtendedPrinter;

public final class PrinterInfo {

	/**
	 * A printer's parameters together with the job's name, link type, model and resolution.
	 */
	public static class Config extends ExtendedPrinter.PrinterParam {
		/**
		 * These fields start as null or 0. dpi is separate from the printerDPI passed to the
		 * constructor.
		 */
		public String name;
		public int connectionType;
		public String model;
		public int dpi;

		public Config(int deviceType, String deviceName, String deviceVersion, String softwareVersion,
				String deviceAddress, int deviceAddrType, int printerDPI, int printerWidth, int printDarkness,
				int darknessCount, int darkMinSuggested, int printSpeed, int speedCount, int gapType,
				int gapLength, int motorMode, int autoPowerOffMins, int language, int[] supportedGapTypes,
				int[] supportedMotorModes, int[] supportedLanguages, String manufacturer, String seriesName,
				String devIntName, int peripheralFlags, int hardwareFlags, int softwareFlags,
				int attributeFlags, int upgradeCRC) {
			super(deviceType, deviceName, deviceVersion, softwareVersion, deviceAddress, deviceAddrType, printerDPI,
					printerWidth, printDarkness, darknessCount, darkMinSuggested, printSpeed, speedCount, gapType,
					gapLength, motorMode, autoPowerOffMins, language, supportedGapTypes, supportedMotorModes,
					supportedLanguages, manufacturer, seriesName, devIntName, peripheralFlags, hardwareFlags,
					softwareFlags, attributeFlags, upgradeCRC);
		}

		/**
		 * Returns Config so callers need no cast. The cast throws ClassCastException if the
		 * superclass's copy is not a Config.
		 */
		@Override
		public Config clone() {
			return (Config) super.clone();
		}
	}
}
