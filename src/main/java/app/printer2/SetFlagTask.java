package app.printer2;

public final class SetFlagTask implements Runnable {

	public ManagedConnection session;
	public boolean connected;

	public SetFlagTask(ManagedConnection conn, boolean state) {
		this.session = conn;
		this.connected = state;
	}

	@Override
	public final void run() {
		// The flag travels as an int event parameter: true is 1, false is 0.
		int param = this.connected ? 1 : 0;

		this.session.manager.mainFsm.dispatchEvent(10485760, param);
	}
}
