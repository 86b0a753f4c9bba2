package app.util;

import android.os.Handler;
import android.os.Message;

/**
 * Handler for the instance of state machine.
 */
public final class StateMachineHandler implements Handler.Callback {
	/**
	 * Dispatches the message as a state event of the owner.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		// Always reports the message as handled, whatever the state machine returns.
		owner.handleStateEvent(msg.what, msg.arg1, msg.obj);
		return true;
	}

	public StateMachineHandler(StateMachine owner) {
		this.owner = owner;
	}

	public StateMachine owner;
}
