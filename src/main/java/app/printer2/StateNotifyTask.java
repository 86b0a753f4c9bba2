/*
 * Runnable that calls the manager's notifyStateOf with an address and a connection state fixed
 * when the task is built.
 */
package app.printer2;

import app.printer2.DeviceHolder.ConnectionState;

public final class StateNotifyTask implements Runnable {

	public PrinterManager manager;
	public String address;
	public ConnectionState state;

	public StateNotifyTask(PrinterManager mgr, String addr, ConnectionState state) {
		this.manager = mgr;
		this.address = addr;
		this.state = state;
	}

	@Override
	public final void run() {
		manager.notifyStateOf(address, state);
	}
}
