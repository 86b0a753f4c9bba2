package app.usb;

/**
 * 
 * [异步数据读取线程]
 * 
 */
public final class UsbReadThread extends Thread {
    public UsbTransport transport;

    public UsbReadThread(UsbTransport transport) {
        this.transport = transport;
    }

    @Override
    public void run() {
        try {
            // The read buffer matches the endpoint's max packet size, or 64 bytes when that is not
            // positive.
            int length = 64;
            int totalLength = transport.endpoint.getMaxPacketSize();
            if (totalLength > 0) {
                length = totalLength;
            }
            byte[] dataBuf = new byte[length];
            // 持续读取，直到发生异常或通道关闭
            while (transport.connection != null) {
                int l = transport.readBulk(dataBuf, 20);
                // Timeouts return zero or less and are skipped, so the loop polls every 20 ms.
                // An exception ends it and reports a disconnect; closing the channel ends it.
                if (l > 0) {
                    transport.onData(dataBuf, l);
                }
            }
        } catch (Throwable tr) {
            UsbDataChannel.LOG.logInfo("readData() exception!");
            transport.onDisconnected();
        }
    }
}
