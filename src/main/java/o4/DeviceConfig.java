package o4;

public final class DeviceConfig {

	/** Link options; bit 0 of flags asks for a link that reports each write's end. */
	public static class Options {
		public int flags;

		public Options(int flags) {
			this.flags = flags;
		}
	}
}
