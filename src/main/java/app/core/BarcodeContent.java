package app.core;

/**
 * A barcode's content as its symbology encodes it, with check digit or padding added.
 */
public final class BarcodeContent {

	public final BarcodeType type;
	public final String text;

	public BarcodeContent(BarcodeType type, String text) {
		this.type = type;
		this.text = text;
	}
}
