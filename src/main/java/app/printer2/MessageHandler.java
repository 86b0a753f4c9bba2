package app.printer2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

@SuppressWarnings("javadoc")
public final class MessageHandler extends Handler {

	public PrinterManager manager;

	public MessageHandler(PrinterManager mgr) {
		// The manager may be first asked for on any thread; its messages run on the main one.
		super(Looper.getMainLooper());
		this.manager = mgr;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Only message 2 is handled, and any other what value is ignored.
		if (msg.what == 2) {
			this.manager.setWakeFlags(0x30000000);
		}
	}
}
