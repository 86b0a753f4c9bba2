package app.printer2;

import app.util.StateMachine;

/**
 * State machine whose event processing is handed entirely to the manager's handleBondState, with
 * its result returned as is.
 */
public final class ProxyCallbacks extends StateMachine {

	public PrinterManager manager;

	public ProxyCallbacks(PrinterManager mgr, String name) {
		super(name);
		this.manager = mgr;
	}

	@Override
	public final int processEvent(int kind, int status, int param, Object extra) {
		return this.manager.handleBondState(kind, status, param, extra);
	}
}
