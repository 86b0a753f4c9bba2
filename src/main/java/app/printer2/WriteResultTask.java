/*
 * Passes one write's outcome from a ManagedConnection to the main machine as EVENT_WRITTEN, 1 for
 * success and 0 for failure.
 */
package app.printer2;

public final class WriteResultTask implements Runnable {

	public ManagedConnection session;
	public boolean success;

	public WriteResultTask(ManagedConnection conn, boolean success) {
		this.session = conn;
		this.success = success;
	}

	@Override
	public final void run() {
		int param = this.success ? 1 : 0;

		this.session.manager.mainFsm.dispatchEvent(PrinterManager.EVENT_WRITTEN, param);
	}
}
