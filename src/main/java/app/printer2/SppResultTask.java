package app.printer2;

import app.printer2.PrinterApi.StatusType;
import app.printer2.PrinterDiscovery.PrinterAddressRssi;

public final class SppResultTask implements Runnable {

	public SppDiscoveryReceiver receiver;
	public PrinterAddressRssi result;

	public SppResultTask(SppDiscoveryReceiver rcv, PrinterAddressRssi res) {
		this.receiver = rcv;
		this.result = res;
	}

	@Override
	public final void run() {
		// Checked again because discovery can stop between posting and running, and a stale result
		// is then dropped.
		if (this.receiver.manager.discoveryReceiver == null)
			return;

		this.receiver.manager.onEvent(StatusType.Info, this.result);
		this.receiver.manager.notifyResult(StatusType.Info, this.result);
	}
}
