package printer.protocol;

import app.util.Countable;
import printer.core.PrinterInfo;
import printer.core.PrinterTypes;

/**
 * A printer link that can be named, configured, written to and closed.
 */
public interface PrinterConnection {

	String getName();

	void setName(String name);

	boolean configure(PrinterInfo.Config commandType);

	/**
	 * The len and copies arguments are passed to the implementation as given.
	 */
	boolean write(byte[] content, int len, int copies);

	void sendCommand(PrinterTypes.Command statusCommand);

	void sendPacket(Packet packet);

	void disconnect();

	void setListener(Countable listener);

	interface ProgressListener {

		void onProgress(int progress);

		/**
		 * Returns a boolean so the listener can answer the flag change.
		 */
		boolean onFlagChanged(boolean flag);
	}

	interface ReadyListener {
		void onReady(boolean ready);
	}
}
