/*
 * Forwards the reader's output to BleDataChannel, sending each parsed packet to sendPacket and
 * each command string to setName.
 */
package app.bluetooth;

import printer.protocol.Packet;
import printer.protocol.StreamPacketReader;

public final class ChannelAdapter extends StreamPacketReader {
    public BleDataChannel channel;

    public ChannelAdapter(BleDataChannel channel) {
        this.channel = channel;
    }

    @Override
    public final void onPacket(Packet packet) {
        channel.sendPacket(packet);
    }

    @Override
    public final void onCommand(String data) {
        channel.setName(data);
    }
}
