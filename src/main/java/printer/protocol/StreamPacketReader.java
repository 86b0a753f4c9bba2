/*
 * Splits a byte stream from the printer into framed packets and text lines. onByte applies a
 * time-based ignore window and passes each byte to acceptByte. acceptByte buffers the bytes and
 * offers them first to an optional handler. It then either parses a frame beginning with the start
 * byte and calls onPacket, or at a NUL, CR or LF calls onCommand with the trimmed text.
 */
package printer.protocol;

import android.os.SystemClock;
import android.text.TextUtils;

import app.util.DzLogger;
import app.util.Countable;
import app.util.HexInt;
import app.util.HexUtils;
import app.util.StringUtils;

import java.io.InvalidObjectException;

public abstract class StreamPacketReader {

	public static DzLogger LOG = DzLogger.getLogger("DzPrinter.PackageReader");

	public byte[] buffer = new byte[1024];
	public int count = 0;

	public app.util.Countable handler = null;
	/**
	 * Zero means no timeout, a positive value is the deadline for finishing a partial packet, and
	 * a negative value is minus the end of a quiet period.
	 */
	public long ignoreUntil = 0;

	public abstract void onPacket(Packet data);

	public abstract void onCommand(String command);

	public final void onByte(byte data) {

		// 处理忽略时间值
		long now = SystemClock.uptimeMillis();
		// Past the deadline the stale partial buffer is discarded. A byte within 1 s of it is
		// dropped too and starts a quiet period that each dropped byte pushes to 1 s after now, so
		// input resumes only after a 1 s gap.
		if (ignoreUntil != 0) {
			if (ignoreUntil > 0) {
				if (now >= ignoreUntil) {
					if (count != 0) {
						LOG.logError("Ignored data: " + HexUtils.toHexString(buffer, 0, count));
						count = 0;
					}
					if (now < ignoreUntil + 1000) {
						LOG.logError("Ignored data: 0x" + HexInt.byteToHex(data));
						ignoreUntil = -(now + 1000);
						return;
					}
				}
			} else if (now < (-ignoreUntil)) {
				LOG.logError("Ignored data: 0x" + HexInt.byteToHex(data));
				ignoreUntil = -(now + 1000);
				return;
			}
		}

		// A partial packet gets 10 s to complete. A rejected byte clears the buffer and starts the
		// quiet period.
		if (acceptByte(data)) {
			if (count > 0) {
				ignoreUntil = now + 10000;
			} else {
				ignoreUntil = 0;
			}
		} else {
			ignoreUntil = -(now + 1000);
			count = 0;
		}
	}

	public final void setHandler(Countable countable) {
		this.handler = countable;
		if (handler != null) {
			consume();
		}
	}

	public final void feedBytes(byte[] data) {
		if (data != null && data.length > 0) {
			for (byte b : data) {
				onByte(b);
			}
		}
	}

	public final void feedRange(byte[] data, int beg, int end) {
		if (data != null && end > 0) {
			for (int i = 0; i < end; i++) {
				onByte(data[beg + i]);
			}
		}
	}

	/**
	 * Each positive handler.count() result counts as that many bytes used from the front, and the
	 * unused tail moves to index 0. Returns true only if the handler last returned a negative
	 * value.
	 */
	public final boolean consume() {
		int pos = 0;
		int availableLen = 0;
		while (pos < count) {
			if (handler == null) {
				availableLen = 0;
				break;
			}
			availableLen = this.handler.count();
			if (availableLen <= 0)
				break;
			pos += availableLen;
		}
		if (pos > 0) {
			if (pos < count) {
				HexUtils.copyRange(buffer, 0, buffer, pos, count);
				count -= pos;
			} else {
				count = 0;
			}
		}
		return availableLen < 0;
	}

	/**
	 * 数据包解析器
	 */
	public final boolean acceptByte(byte data) {
		if (count >= buffer.length) {
			LOG.logError("Package exceeds max package size!");
			return false;
		}
		buffer[count++] = data;

		if (handler != null) {
			if (consume()) {
				return true;
			} else if (count <= 0) {
				return true;
			}
		}

		// An incomplete frame returns true to keep collecting, and a checksum failure returns
		// false, which makes onByte clear the buffer.
		if (buffer[0] == Packet.defaultStartByte) {
			try {
				Packet parsedPacket = Packet.parse(buffer, 0, count);
				if (parsedPacket == null) return true;

				try {
					onPacket(parsedPacket);
				} catch (Exception e) {
					e.printStackTrace();
				}
				count = 0;
				return true;
			} catch (InvalidObjectException e) {
				LOG.logError("Invalid package: " + HexUtils.toHexString(buffer, 0, count));
				e.printStackTrace();
				return false;
			}
		} else if (buffer[0] < 0 || buffer[0] >= 0x7f) {
			LOG.logError("Invalid leading byte: " + HexUtils.toHexString(buffer, 0, count));
			return false;
		} else if (data == '\0' || data == '\r' || data == '\n') {
			if (count > 1) {
				String cmd = StringUtils.readCString(buffer, 0, count);
				if (cmd == null) {
					LOG.logError("Invalid command: " + HexUtils.toHexString(buffer, 0, count));
					return false;
				}
				cmd = cmd.trim();
				if (!TextUtils.isEmpty(cmd)) {
					if (LOG.isVerboseEnabled()) {
						LOG.logVerbose("onReadCommand: " + cmd);
					}

					try {
						this.onCommand(cmd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			count = 0;
		}

		return true;
	}

}
