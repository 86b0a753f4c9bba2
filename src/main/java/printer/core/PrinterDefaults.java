package printer.core;

import app.R;

/** Keys of the default printer resolution (dpi) and print width (dots). */
public final class PrinterDefaults {
	public static final int resolution = R.string.printer_default_resolution;
	public static final int printWidth = R.string.printer_default_width;
}
