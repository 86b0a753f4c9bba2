package app.printer2;

import util.AppState;

public final class VisibilityCheckTask implements Runnable {
    public PrinterManager printer;

    public VisibilityCheckTask(PrinterManager printerFuncs) {
        this.printer = printerFuncs;
    }

    @Override
    public final void run() {
        // Notify the printer state machine once the app is no longer in the foreground
        if (AppState.getScreenState() != AppState.ScreenState.Visible) {
            this.printer.stateMachine.sendEvent(537001984);
        }
    }
}
