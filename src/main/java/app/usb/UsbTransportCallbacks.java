/*
 * Adapts StreamPacketReader output to its UsbTransport: each parsed packet goes to onMessage, and
 * each parsed command string goes to onLog.
 */
package app.usb;

import printer.protocol.Packet;
import printer.protocol.StreamPacketReader;

/**
 * 
 * [异步数据回调处理对象]
 * <p>
 * 
 * [主要功能]
 * <p>
 * 
 *         1. 将解析出的数据包和命令转交给读取对象处理。<br>
 * 
 */
public final class UsbTransportCallbacks extends StreamPacketReader {
    public UsbTransport transport;

    public UsbTransportCallbacks(UsbTransport transport) {
        this.transport = transport;
    }

    @Override
    public final void onPacket(Packet packet) {
        this.transport.onMessage(packet);
    }

    @Override
    public final void onCommand(String command) {
        this.transport.onLog(command);
    }
}
