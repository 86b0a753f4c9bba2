/*
 * Runnable that turns NFC-read printer info into an address and fills in its name through
 * withResolvedName. It then asks the manager to connect with both the address and the original NFC
 * info.
 */
package app.printer2;

import app.printer2.DeviceHolder.PrinterAddress;
import app.printer2.DeviceHolder.PrinterNfcInfo;

public final class NfcConnectTask implements Runnable {

	public PrinterManager manager;
	public PrinterNfcInfo state;

	public NfcConnectTask(PrinterManager mgr, PrinterNfcInfo nfcState) {
		this.manager = mgr;
		this.state = nfcState;
	}

	@Override
	public final void run() {
		PrinterAddress printer = this.state.toPrinterAddress();
		printer = PrinterManager.withResolvedName(printer, true);

		this.manager.connectWithInfo(printer, this.state);
	}
}
