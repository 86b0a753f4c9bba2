package app.printer2;

import app.printer2.PrinterApi.EventCallback;
import app.printer2.PrinterApi.StatusType;

/**
 * Discards every status; fits wherever an EventCallback is required but nothing should react.
 */
@SuppressWarnings("javadoc")
public final class NoOpListener implements EventCallback {

	@Override
	public final void onStatus(StatusType type, Object obj) {
	}
}
