/*
 * Bond state machine that leaves every transition to PrinterManager.handleBondState and returns
 * its result unchanged.
 */
package app.printer2;

import app.util.StateMachine;

public final class BondStateMachine extends StateMachine {

	public PrinterManager manager;

	public BondStateMachine(PrinterManager mgr, String name) {
		super(name);
		this.manager = mgr;
	}

	@Override
	public final int processEvent(int state, int event, int arg, Object obj) {
		return this.manager.handleBondState(state, event, arg, obj);
	}
}
