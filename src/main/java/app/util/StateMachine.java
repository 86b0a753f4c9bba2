package app.util;

import android.os.Handler;
import android.os.Message;

/**
 *
 * Abstraction of finite-state machine.
 */
public abstract class StateMachine {

	//
	// API's.
	////////////////////////////////////////////
	/**
	 * Dispatches state event by suitable handlers.
	 */
	public final int dispatchEvent(int event) {
		return handleStateEvent(event, 0, null);
	}

	/**
	 * Dispatches state event with arg.
	 */
	public final int dispatchEvent(int event, int arg) {
		return handleStateEvent(event, arg, null);
	}

	/**
	 * Dispatches state event by suitable handlers.
	 */
	public final int sendStateEvent(int event, Object arg) {
		return handleStateEvent(event, 0, arg);
	}

	/**
	 * Send state event in a message loop. The event is the message code.
	 */
	public final boolean sendEventMessage(int event, int arg, Object obj) {
		ensureHandler();
		// handleMessage passes what as the event and arg1 as its argument.
		Message msg = handler.obtainMessage(event, arg, 0, obj);
		if (msg == null) {
			return false;
		}
		msg.sendToTarget();
		return true;
	}

	public final synchronized boolean postRunnable(Runnable runnable) {
		final Handler handler = this.handler;
		if (handler == null) {
			return false;
		}
		return handler.post(runnable);
	}

	/**
	 * Dispatches state event by suitable handlers.
	 * 
	 * @param state state mask.
	 * @param arg Integer argument.
	 * @param obj Object argument.
	 */
	public abstract int processEvent(int state, int event, int arg, Object obj);

	/**
	 * Schedules retry message to repeatly execute specified procedure.
	 * 
	 * @param milliseconds the time offset before retry in milliseconds.
	 */
	public final void scheduleRetry(long milliseconds) {
		scheduleEvent(2130706676, milliseconds); // retry event
	}

	/**
	 * Schedules delay message.
	 * 
	 * @param milliseconds the time offset before the delay event in milliseconds.
	 */
	public final void scheduleDelay(long milliseconds) {
		scheduleEvent(2130706675, milliseconds); // delay event
	}

	/**
	 * Schedules tick message.
	 * 
	 * @param milliseconds the time offset before the tick in milliseconds.
	 */
	public final void scheduleTick(long milliseconds) {
		scheduleEvent(2130706678, milliseconds); // tick event
	}

	/**
	 * Schedules timeout message after 10 seconds; the given time is not used.
	 */
	public final void scheduleTimeout(long milliseconds) {
		scheduleEvent(2130706677, 10 * 1000L); // timeout event
	}

	/**
	 * Cancels retry message for current state.
	 */
	public final void cancelRetry() {
		cancelEvent(2130706676);
	}

	/**
	 * Cancels delay message for current state.
	 */
	public final void cancelDelay() {
		cancelEvent(2130706675);
	}

	/**
	 * Cancels tick message for current state.
	 */
	public final void cancelTick() {
		cancelEvent(2130706678);
	}

	/**
	 * Cancels timeout message for current state.
	 */
	public final void cancelTimeout() {
		cancelEvent(2130706677);
	}

	/** Gets if retry for current state is pending. */
	public final boolean hasRetry() {
		return hasPendingEvent(2130706676);
	}

	/** Gets if timeout for current state is pending. */
	public final boolean hasTimeout() {
		return hasPendingEvent(2130706677);
	}

	/** Gets if arbitrary event is pending. */
	public final boolean hasPendingEvent(int event) {
		if (handler == null) {
			return false;
		}
		// Event ids 0..9 are mapped to message codes; larger ids are used as the code directly.
		int what = toMessageWhat(event);

		return handler.hasMessages(what);
	}

	/**
	 * Simply changes the state. It may be only an assignment to revert last state during processing. More about this,
	 * for example, changes "subState_0" to "rootState" within this procedure:<br>
	 * &nbsp;&nbsp;subState_0:processEvent(...) {<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;handled = false;<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;if (...) {<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;changeState(rootState);<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;handled = true;<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;return handled;<br>
	 * &nbsp;&nbsp;}<br>
	 */
	public final void changeState(int newState) {
		transitionTo(newState, 0, null);
	}

	/**
	 * Simply changes the state with arg.
	 */
	public final void changeState(int newState, int arg) {
		transitionTo(newState, arg, null);
	}

	/**
	 * Changes the state with arg and obj, sending exit events to the left states and enter events to the entered
	 * ones. A change requested during a transition is performed after it.
	 */
	public final void transitionTo(int newState, int arg, Object obj) {
		if (newState == state) {
			return;
		}
		if (phase != 0) {
			phase = 2;
			pendingState = newState;
			pendingArg = arg;
			pendingObj = obj;
			return;
		}
		int sourceMask = getLevelMask(state);
		int targetMask = getLevelMask(newState);

		int commonMask = -1;
		// Example: from 0x01020000 to 0x01030000 the mask grows to 0xFFFF0000 and then 0xFF000000,
		// where both states agree.
		while (commonMask != 0) {
			if ((state & commonMask) != (newState & commonMask)) {
				commonMask <<= 8;
			} else {
				break;
			}
		}
		phase = 1;
		// Exit events run from the deepest level up to, but not including, the common level.
		while (sourceMask != commonMask) {
			processEvent(state & sourceMask, 2130706674, arg, obj); // exit event
			sourceMask <<= 8;
		}
		state = newState;

		// Enter events start one level below the common prefix and continue down to the target's
		// depth.
		commonMask >>>= 8;
		commonMask |= 0xFF000000;
		if ((commonMask & 0x7FFFFFFF) <= (targetMask & 0x7FFFFFFF)) {
			while (true) {
				processEvent(newState & commonMask, 2130706673, arg, obj); // enter event
				if (commonMask == targetMask) {
					break;
				}
				commonMask |= (commonMask >>> 8);
			}
		}

		// A change requested during the exit or enter callbacks runs only once this transition has
		// finished.
		if (phase == 2) {
			phase = 0;
			Object cache = pendingObj;
			pendingObj = null;
			transitionTo(pendingState, pendingArg, cache);
		} else {
			phase = 0;
		}
	}

	/** Gets if the top-level state 0x08000000 is active; the argument is not used. */
	public final boolean isFlagSet(int flag) {
		// getLevelMask(0x08000000) is 0xFF000000, so this checks that the top byte of state is
		// exactly 0x08.
		return 134217728 == (getLevelMask(134217728) & state);
	}

	public final void scheduleEvent(int eventId, long delay) {
		// Any earlier pending message for the same event is dropped, so there is at most one of
		// each.
		cancelEvent(eventId);
		ensureHandler();
		int what = toMessageWhat(eventId);
		handler.sendEmptyMessageDelayed(what, delay);
	}

	public final void cancelEvent(int eventId) {
		if (handler == null) {
			return;
		}
		int what = toMessageWhat(eventId);
		handler.removeMessages(what);
	}

	public final synchronized void ensureHandler() {
		if (handler == null) {
			handler = new Handler(new StateMachineHandler(this));
		}
	}

	/**
	 * Gives the mask down to the lowest non-zero byte: 0x01020000 gives 0xFFFF0000, and 0 gives 0.
	 */
	public static int getLevelMask(int state) {
		if (0 != (state & 0x000000FF)) {
			return -1;
		}
		if (0 != (state & 0x0000FF00)) {
			return 0xFFFFFF00;
		}
		if (0 != (state & 0x00FF0000)) {
			return 0xFFFF0000;
		}
		if (0 != (state & 0xFF000000)) {
			return 0xFF000000;
		}
		return 0;
	}

	/**
	 * Offers the event to the deepest level first and then to each parent. It stops on a non-zero
	 * result or on a state change, which returns 1.
	 */
	public int handleStateEvent(int event, int arg, Object obj) {
		int mask = getLevelMask(state), initState = state;
		while ((state & mask) != 0) {
			int newState = state & mask;
			int result = 0;
			try {
				result = processEvent(newState, event, arg, obj);
			} catch (Exception e) {
				log.logErrorFormat("%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", machineName,
						state & mask, event, arg, e.getMessage());
			}
			if (result != 0) {
				return result;
			}
			if (initState != state) {
				return 1;
			}
			mask <<= 8;
		}
		return 0;
	}

	/** Maps the small event ids 0..9 onto message codes starting at 2130706675. */
	public static int toMessageWhat(int event) {
		if (event < 0 || event >= 10) {
			return event;
		}
		return (event + 2130706675);
	}

	public StateMachine(String machineName) {
		this.machineName = machineName;
	}

	public Handler handler;
	public int state = 0;
	public int stateFlags = 0;
	public String machineName;
	// 0: idle, 1: transiting, 2: another transition is pending.
	public byte phase = 0;
	public int pendingState, pendingArg;
	public Object pendingObj;

	public static DzLogger log = DzLogger.getLogger("MiniFsm");
	public static boolean debugEnabled = false;
}
