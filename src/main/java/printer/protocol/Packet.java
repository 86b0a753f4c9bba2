/*
 * Builds, serializes and parses the printer's frames: start byte, command code, a one- or two-byte
 * length, payload and checksum. Packet holds a fixed command code and payload. encode turns it
 * into a frame, and parse turns a received buffer back into one, returning null while bytes are
 * still missing. Static fields choose the start byte for sending separately from the one expected
 * when parsing, and whether the checksum is replaced by a 0x88 marker. PacketCursor reads typed
 * values in order from a packet's payload.
 */
package printer.protocol;

import app.util.HexInt;
import app.util.HexUtils;
import app.util.StringUtils;

import java.io.InvalidObjectException;
import java.util.Arrays;

public final class Packet {

	/**
	 * encode writes this as the first byte, while parse checks defaultStartByte, so
	 * setAltStartBytes makes sent and received frames start differently.
	 */
	public static byte startByte = 0x1F;
	public static byte defaultStartByte = 0x1F;
	public final byte commandCode;
	public final byte[] payload;

	// 为 true 时以 0x88 代替校验和
	public static boolean noChecksum = false;

	public static byte[] emptyPayload = new byte[0];

	/**
	 * Lengths below 0xC0 take one byte. Larger ones take two, with the high bits ORed with 0xC0 as
	 * a flag: 300 (0x012C) is written as C1 2C. Returns the position after the last byte written.
	 */
	public static int writeLength(byte[] plainData, int pos, short len) {
		if (len >= 0xC0) {
			plainData[pos++] = (byte) (0xC0 | (len >>> 8));
			plainData[pos++] = (byte) (len);
		} else {
			plainData[pos++] = (byte) (len);
		}
		return pos;
	}

	/**
	 * Command code 0 makes encode return the payload unchanged, so these packets carry raw
	 * unframed bytes.
	 */
	public static Packet of(byte... plainData) {
		return new Packet((byte) 0, plainData);
	}

	public static Packet ofLength(byte[] plainData, int size) {
		if (size == plainData.length) {
			return Packet.of(plainData);
		}
		final byte[] data = new byte[size];
		HexUtils.copyRange(data, 0, plainData, 0, size);
		return Packet.of(data);
	}

	/**
	 * A frame is len + 4 bytes with a one-byte length or len + 5 with two, and fewer bytes yield
	 * null so the caller keeps collecting. A checksum byte of 0x88 skips verification. Otherwise
	 * the sum runs over command, length, payload and the received checksum, whose complement is 00
	 * for a good frame: 1F 43 01 05 B6 gives 43+01+05+B6 = FF.
	 */
	public static Packet parse(byte[] all, int beg, int count) throws InvalidObjectException {
		if (all[0] != defaultStartByte) {
			throw new InvalidObjectException("Package should start with 0x" + HexInt.byteToHex(defaultStartByte));
		}
		byte checksum;
		int off;
		if (count < 4) {
			return null;
		} else if ((all[2] & 0xFF) >= 0xC0) {
			// 处理长度定义大于0xC0的情况
			if (count < 5) {
				return null;
			}

			int len = HexInt.bytesToShort(all[3], (byte) (all[2] & ~0xC0));
			if (count < len + 5) {
				return null;
			}
			// 校验检查
			off = len + 4;
			if (all[off] != (byte) 0x88) {
				checksum = checksum(all, 1, 5 + len);
				if (checksum != 0x00) throw new InvalidObjectException("Package CRC error!");
			}
			return (len > 0) ? new Packet(all[1], Arrays.copyOfRange(all, 4, off)) : new Packet(all[1]);
		} else {
			// 长度定义为0xC0以前
			int len = all[2] & 0xFF;
			if (count < len + 4) {
				return null;
			}

			off = len + 3;
			// 校验检查
			if (all[off] != (byte) 0x88) {
				checksum = checksum(all, 1, 4 + len);
				if (checksum != 0x00) throw new InvalidObjectException("Package CRC error!");
			}
			return (len > 0) ? new Packet(all[1], Arrays.copyOfRange(all, 3, off)) : new Packet(all[1]);
		}
	}

	public static void restoreDefaultStartByte() {
		startByte = (byte) 0x1F;
		defaultStartByte = (byte) 0x1F;
	}

	public static int writeIntLength(byte[] plainData, int pos, int len) {
		return writeLength(plainData, pos, (short) len);
	}

	public static void setAltStartBytes() {
		startByte = (byte) 0xAA;
		defaultStartByte = (byte) 0xBB;
	}

	/**
	 * Sums unsigned bytes in [beg, end) and returns the complement's low byte: 43 01 05 sum to
	 * 0x49, giving B6.
	 */
	public static byte checksum(byte[] lengthData, int beg, int end) {
		int cs = 0;
		while (beg < end) cs += lengthData[beg++] & 0xFF;
		return (byte) ~cs;
	}

	public static boolean hasDefaultStartByte() {
		return startByte == (byte) 0x1F;
	}

	public final PacketCursor reader() {
		return new PacketCursor();
	}

	public final class PacketCursor {

		public Packet packet;
		public int position;

		public PacketCursor() {
			this.packet = Packet.this;
			this.position = 0;
		}

		public final int remaining() {
			return packet.payloadLength() - position;
		}

		/**
		 * Position passes through a HexInt so the helper can advance it. A null result becomes the
		 * empty string.
		 */
		public final String readString(String defVal) {
			String str = "";
			if (remaining() > 0) {
				HexInt tempPos = new HexInt(position);
				str = StringUtils.readCStringAt(packet.payload, tempPos, packet.payloadLength(), defVal);
				position = tempPos.value;
				if (str == null)
					str = "";
			}
			return str;
		}

		public final byte[] readSixBytes(int size) {
			byte[] bytes = null;
			if (6 <= remaining()) {
				bytes = new byte[6];
				for (int i = 0; i < 6; i++) {
					bytes[i] = packet.payload[position + i];
				}
				position += 6;
			}
			return bytes;
		}

		public final byte readByte() {
			byte result = 0x00;
			if (position < packet.payloadLength()) {
				result = packet.payload[position++];
			}
			return result;
		}

		/**
		 * With one byte left, it returns that byte unsigned and advances by one.
		 */
		public final short readShort() {
			short result = 0x00;
			if (position + 2 <= packet.payloadLength()) {
				// The first byte is the high one, so the payload is read big-endian as the lengths are.
				result = (short) HexInt.bytesToShort(packet.payload[position + 1], packet.payload[position]);
				position += 2;
			} else if (position < packet.payloadLength()) {
				result = (short) (packet.payload[position++] & 0xFF);
			}
			return result;
		}

		/**
		 * Reverses writeLength, so C1 2C reads as 300. If the flag byte is the last one left, its
		 * raw value (0xC0 or more) is returned after advancing by one.
		 */
		public final short readLength() {
			short result = 0x00;
			if (position < packet.payloadLength()) {
				result = (short) (packet.payload[position] & 0xFF);
				if (result >= 0xC0) {
					if (position + 2 <= packet.payloadLength()) {
						result = (short) HexInt.bytesToShort(packet.payload[position + 1], (byte) (result & ~0xC0));
						position += 2;
					} else {
						position++;
					}
				} else {
					position++;
				}
			}
			return result;
		}

		/**
		 * Reads big-endian, like readShort.
		 */
		public final int readInt() {
			int value = 0;
			if (position + 4 <= packet.payloadLength()) {
				value |= (((int) packet.payload[position]) & 0xFF) << 24;
				value |= (((int) packet.payload[position + 1]) & 0xFF) << 16;
				value |= (((int) packet.payload[position + 2]) & 0xFF) << 8;
				value |= (((int) packet.payload[position + 3]) & 0xFF);
				position += 4;
			}
			return value;
		}

		public final String readRemainingString() {
			return readString(null);
		}

		public final int[] readUnsignedBytes() {
			int len = remaining();
			if (len <= remaining()) {
				int[] result = new int[len];
				for (int i = 0; i < len; i++) {
					result[i] = (packet.payload[position + i] & 0xFF);
				}
				position += len;
				return result;
			}
			return null;
		}
	}

	public final int payloadLength() { return payload.length; }

	/**
	 * Framing adds start byte, command, checksum and one length byte, or two once the payload
	 * reaches 0xC0 bytes; command 0 adds nothing.
	 */
	public final int encodedLength() {
		int len = payload.length;
		if (commandCode != 0x00) {
			if (len >= 0xC0) len += 5;
			else len += 4;
		}
		return len;
	}

	public final byte[] encode() {

		if (commandCode == 0x00)
			return payload;

		final byte[] result = new byte[encodedLength()];

		int pos = 0;
		result[pos++] = startByte;
		result[pos++] = commandCode;

		int len = payload.length;
		if (len >= 0xC0) {
			result[pos++] = (byte) (0xC0 | (len >>> 8));
			result[pos++] = (byte) len;
			HexUtils.copyRange(result, pos, payload, 0, len);
			// The marker takes the checksum slot, index len + 4 here and len + 3 in the short
			// form.
			if (noChecksum) {
				result[payload.length + 4] = (byte) 0x88;
			} else {
				// Covers the command, length bytes and payload, from index 1 up to the checksum
				// slot.
				result[pos + len] = checksum(result, 1, pos + len);
			}
		} else {
			result[pos++] = (byte) len;
			HexUtils.copyRange(result, pos, payload, 0, len);
			if (noChecksum) {
				result[payload.length + 3] = (byte) 0x88;
			} else {
				result[pos + len] = checksum(result, 1, pos + len);
			}
		}

		return result;
	}

	@Override
	public final String toString() {
		return HexUtils.toHexString(encode(), HexUtils.Prefix.WithOx);
	}

	public Packet(byte commandCode, byte[] payload) {
		this.commandCode = commandCode;
		this.payload = payload != null ? payload : emptyPayload;
	}

	public Packet(byte commandCode) {
		this.commandCode = commandCode;
		this.payload = emptyPayload;
	}

	public Packet(byte commandCode, byte p1) {
		this.commandCode = commandCode;
		this.payload = new byte[1];
		payload[0] = p1;
	}

	public Packet(byte commandCode, byte p1, byte p2) {
		this.commandCode = commandCode;
		this.payload = new byte[2];
		payload[0] = p1;
		payload[1] = p2;
	}

	public Packet(byte commandCode, byte p1, byte p2, byte p3) {
		this.commandCode = commandCode;
		this.payload = new byte[3];
		payload[0] = p1;
		payload[1] = p2;
		payload[2] = p3;
	}

	/**
	 * With encodeLen true it uses the length encoding, so 400 (0x190) becomes C1 90 and 100 stays
	 * one byte. With false it always gives two big-endian bytes.
	 */
	public Packet(byte commandCode, short p1, boolean encodeLen) {
		this.commandCode = commandCode;
		if (encodeLen) {
			if (p1 >= 0xC0) {
				payload = new byte[2];
				payload[0] = (byte) (0xC0 | (p1 >>> 8));
				payload[1] = (byte) p1;
			} else {
				payload = new byte[1];
				payload[0] = (byte) p1;
			}
		} else {
			payload = new byte[2];
			payload[0] = (byte) (p1 >>> 8);
			payload[1] = (byte) p1;
		}
	}

	/**
	 * The frame always uses command 0x21, and all of p2 from beg2 up to end2 follows len1 bytes of
	 * p1 from beg1.
	 */
	public Packet(byte commandCode, byte[] p1, int beg1, int len1, byte[] p2, int beg2, int end2) {
		this.commandCode = 0x21;
		payload = new byte[len1 + end2 - beg2];

		HexUtils.copyRange(payload, 0, p1, beg1, beg1 + len1);
		HexUtils.copyRange(payload, len1, p2, beg2, end2);
	}
}
