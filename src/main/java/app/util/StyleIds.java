package app.util;

import app.R;

/** Styles of the text that the utilities show. */
public final class StyleIds {
	public static final int themeLight = R.style.printer_text_light;
}
