package app.printer2;

import printer.protocol.Packet;

public final class PrintTask implements Runnable {
    public PrinterManager printer;
    public Packet request;

    public PrintTask(PrinterManager printer, Packet request) {
        this.printer = printer;
        this.request = request;
    }

    @Override
    public final void run() {
        this.printer.processPacket(this.request);
    }
}
