package app.printer2;

import app.util.DzApplication;

public final class VisibilityCheckTask implements Runnable {
    public PrinterManager printer;

    public VisibilityCheckTask(PrinterManager printerFuncs) {
        this.printer = printerFuncs;
    }

    @Override
    public final void run() {
        // Notify the printer state machine once the app is no longer in the foreground
        if (DzApplication.getScreenState() != DzApplication.ScreenState.Visible) {
            this.printer.mainFsm.dispatchEvent(PrinterManager.EVENT_HIDDEN);
        }
    }
}
