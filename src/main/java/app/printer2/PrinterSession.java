package app.printer2;

import app.util.StateMachine;

public final class PrinterSession extends StateMachine {
    public PrinterManager manager;

    public PrinterSession(PrinterManager printer, String name) {
        super(name);
        this.manager = printer;
    }

    @Override
    public final int processEvent(int state, int event, int arg, Object obj) {
        return this.manager.handleEvent(state, event, arg, obj);
    }

    @Override
    public final int handleStateEvent(int oldState, int newState, Object obj) {
        this.manager.onStateChanged(oldState, newState, obj);
        return super.handleStateEvent(oldState, newState, obj);
    }
}
