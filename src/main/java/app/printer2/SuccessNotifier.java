/*
 * Runnable that moves the manager's bond state machine to BOND_IDLE, passing 1 and
 * EventStatus.Success with the transition.
 */
package app.printer2;

import app.printer2.DeviceHolder.EventStatus;

public final class SuccessNotifier implements Runnable {

	public PrinterManager manager;

	public SuccessNotifier(PrinterManager mgr) {
		this.manager = mgr;
	}

	@Override
	public final void run() {
		manager.bondFsm.transitionTo(PrinterManager.BOND_IDLE, 1, EventStatus.Success);
	}
}
