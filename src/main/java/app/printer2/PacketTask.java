/*
 * Runnable that hands one printer packet to processPacket when run, so onReadData can post the
 * answer to the manager's handler.
 */
package app.printer2;

import printer.protocol.Packet;

public final class PacketTask implements Runnable {
    public PrinterManager printer;
    public Packet packet;

    public PacketTask(PrinterManager printer, Packet packet) {
        this.printer = printer;
        this.packet = packet;
    }

    @Override
    public final void run() {
        this.printer.processPacket(this.packet);
    }
}
