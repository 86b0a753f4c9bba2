/*
 * Adapts the generic state machine to a printer: processEvent hands each event to the shared
 * PrinterManager, and handleStateEvent logs each event through that manager before the base class
 * handles it.
 */
package app.printer2;

import app.util.StateMachine;

public final class MainStateMachine extends StateMachine {
    public PrinterManager manager;

    public MainStateMachine(PrinterManager printer, String name) {
        super(name);
        this.manager = printer;
    }

    @Override
    public final int processEvent(int state, int event, int arg, Object obj) {
        return this.manager.handleEvent(state, event, arg, obj);
    }

    @Override
    public final int handleStateEvent(int event, int arg, Object obj) {
        this.manager.logEvent(event, arg, obj);
        return super.handleStateEvent(event, arg, obj);
    }
}
