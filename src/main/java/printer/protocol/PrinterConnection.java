package printer.protocol;

import app.printer2.DeviceHolder;
import app.util.Countable;
import o4.DeviceConfig;

/**
 * A printer link that can be named, configured, written to and closed.
 */
public interface PrinterConnection {

	String getName();

	void setName(String name);

	boolean configure(DeviceConfig.Options options);

	/**
	 * Sends count bytes of content from offset on.
	 */
	boolean write(byte[] content, int offset, int count);

	/** Hands a packet read from the printer to onPacketReceived. */
	default void sendPacket(Packet packet) {
		onPacketReceived(packet);
	}

	void onPacketReceived(Packet packet);

	/** Reports the link's state through onStateChanged. */
	default void setConnectionState(DeviceHolder.ConnectionState state) {
		onStateChanged(state);
	}

	void onStateChanged(DeviceHolder.ConnectionState state);

	void disconnect();

	void setListener(Countable listener);

	interface ProgressListener {

		default void onProgress(int progress) {
		}

		/**
		 * Starts or stops reading the link's signal strength; false when the link cannot.
		 */
		boolean setRssiPolling(boolean polling);
	}

	interface ReadyListener {
		default void onReady(boolean ready) {
		}
	}
}
