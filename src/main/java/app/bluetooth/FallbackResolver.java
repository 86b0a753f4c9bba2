package app.bluetooth;

/**
 * The type of a name whose serial does not follow the printers' naming rules.
 */
public final class FallbackResolver {

	/** Such a name is no supported printer: the options are left as they are. */
	public static BluetoothUtils.ConnectionType resolveFallback(String name, BluetoothUtils.ConnectionOptions opts) {
		BluetoothUtils.log.logDebug("Unsupported device name: " + name);
		return BluetoothUtils.ConnectionType.None;
	}
}
