/*
 * Runnable that gives one classic discovery result to the manager's onEvent and then its
 * notifyResult, both as Info.
 */
package app.printer2;

import app.printer2.DeviceHolder.EventStatus;
import app.printer2.ExtendedPrinter.PrinterAddressRssi;

public final class SppResultTask implements Runnable {

	public SppDiscoveryReceiver receiver;
	public PrinterAddressRssi result;

	public SppResultTask(SppDiscoveryReceiver rcv, PrinterAddressRssi res) {
		this.receiver = rcv;
		this.result = res;
	}

	@Override
	public final void run() {
		// Discovery may have stopped between posting and running, and then the result is dropped.
		if (this.receiver.manager.discoveryReceiver == null)
			return;

		this.receiver.manager.onEvent(EventStatus.Info, this.result);
		this.receiver.manager.notifyResult(EventStatus.Info, this.result);
	}
}
