/*
 * Runnable that calls the manager's releaseWakeLock with true when it runs.
 */
package app.printer2;

public final class WakeLockReleaseTask implements Runnable {

	public PrinterManager manager;

	public WakeLockReleaseTask(PrinterManager mgr) {
		this.manager = mgr;
	}

	@Override
	public final void run() {
		this.manager.releaseWakeLock(true);
	}
}
