package app.printer2;

import app.printer2.DeviceHolder.EventStatus;
import app.printer2.ExtendedPrinter.PrinterAddressRssi;

public final class ResultInfoTask implements Runnable {

	public ManagedConnection session;
	public PrinterAddressRssi result;

	public ResultInfoTask(ManagedConnection conn, PrinterAddressRssi infoResult) {
		this.session = conn;
		this.result = infoResult;
	}

	@Override
	public final void run() {
		// Only onEvent is called here, with no notifyResult, unlike the scan-discovery results.
		this.session.manager.onEvent(EventStatus.Info, this.result);
	}
}
