package app.printer2;

import app.printer2.DeviceHolder.EventCallback;
import app.printer2.DeviceHolder.EventStatus;

/**
 * Discards every status; fits wherever an EventCallback is required but nothing should react.
 */
@SuppressWarnings("javadoc")
public final class NoOpListener implements EventCallback {

	@Override
	public final void onStatus(EventStatus type, Object obj) {
	}
}
