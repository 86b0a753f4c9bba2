/*
 * Accumulates encoded command frames and raw bytes into fixed-size byte arrays for sending. A
 * CommandBuffer is one array with a fill count, and each write either fits whole and advances the
 * count or changes nothing and returns false. BufferChain links BufferBlocks, which are
 * CommandBuffers, into a singly linked list and opens a new block whenever the tail lacks room.
 */
package printer.protocol;

import app.util.HexUtils;

public class CommandBuffer {

	public final byte[] buffer;
	/**
	 * Bytes filled from index 0; the next write starts here, and it stays within buffer.length.
	 */
	public int length;

	public CommandBuffer() {
		this(1000);
	}

	public CommandBuffer(int capacity) {
		this.length = 0;
		buffer = new byte[capacity];
	}

	/**
	 * Capacity is the larger of size and 1000. Only min(size, data.length) bytes are copied, and a
	 * null array or non-positive size leaves the buffer empty.
	 */
	public CommandBuffer(byte[] data, int size) {
		this(size > 1000 ? size : 1000);

		if (data != null && size > 0) {
			if (size > data.length)
				size = data.length;
			HexUtils.copyRange(buffer, 0, data, 0, size);
			length = size;
		}
	}

	public final int getLength() {
		return length;
	}

	public final boolean writeByte(byte command) {
		return writePacket(new Packet(command));
	}

	public final boolean writePair(byte command, byte value) {
		return writePacket(new Packet(command, value));
	}

	public final boolean writeTriple(byte command, byte value1, byte value2) {
		return writePacket(new Packet(command, value1, value2));
	}

	public final boolean writeShort(byte command, short value, boolean encodeLen) {
		return writePacket(new Packet(command, value, true));
	}

	public final boolean writeArray(byte command, byte[] data) {
		return writePacket(new Packet(command, data));
	}

	public final boolean writePacket(Packet cmd) {
		if (cmd == null) {
			return false;
		}

		int size = cmd.encodedLength();

		// A frame that would overflow is not partly written, so the buffer is unchanged when false
		// is returned.
		if (length + size <= buffer.length) {
			HexUtils.copyBytes(buffer, length, cmd.encode());
			length += size;
			return true;
		}

		return false;
	}

	/**
	 * size is clamped to 0..data.length before the room check, so a negative size writes nothing
	 * and returns true.
	 */
	public final boolean writeRaw(byte[] data, int size) {
		if (data == null) {
			return false;
		}

		if (size > data.length) {
			size = data.length;
		}
		if (size < 0) {
			size = 0;
		}

		if (length + size > buffer.length) {
			return false;
		}

		HexUtils.copyRange(buffer, length, data, 0, size);
		length += size;
		return true;
	}

	public final int getPosition() {
		return length;
	}

	public final int remaining() {
		return buffer.length - length;
	}

	public static class BufferChain {
		public BufferBlock head;
		public BufferBlock tail;

		public final BufferBlock getHead() {
			return head;
		}

		public final boolean appendPair(byte cmd, byte param) {
			return appendPacket(new Packet(cmd, param));
		}

		public final boolean appendPacket(Packet cmd) {

			if (cmd == null) {
				return false;
			}

			byte[] data = cmd.encode();
			return appendBytes(data, data.length);
		}

		public final boolean appendChain(BufferChain next) {

			if (next == null) {
				return false;
			}

			// Copies only each block's filled bytes and stops at the first failure, keeping
			// whatever was already appended.
			for (BufferBlock block = next.head; block != null; block = block.getNext()) {
				if (!appendBytes(block.buffer, block.getLength())) {
					return false;
				}
			}

			return true;
		}

		/**
		 * A new block gets a capacity of at least 1000 and at least size, so the closing writeRaw
		 * fits. Example: with 10 bytes free in the tail, a 20-byte write opens a fresh 1000-byte
		 * block and those 10 bytes stay unused, while a 1500-byte write gets a block of exactly
		 * 1500.
		 */
		public final boolean appendBytes(byte[] data, int size) {

			if (data == null || data.length <= 0) {
				return false;
			}

			if (size > data.length) {
				size = data.length;
			}

			BufferBlock block;
			if (tail == null || size > tail.remaining()) {
				block = new BufferBlock(null, size);
				if (tail == null) {
					tail = head = block;
				} else {
					tail.next = block;
					tail = block;
				}
			}

			return tail.writeRaw(data, size);
		}

		public final int countBlocks() {
			int count = 0;
			for (BufferBlock block = head; block != null; block = block.getNext()) {
				count++;
			}
			return count;
		}

		public final int totalLength() {
			int count = 0;
			for (BufferBlock block = head; block != null; block = block.getNext()) {
				count += block.getLength();
			}
			return count;
		}

		public final boolean isEmpty() {
			// Looks only at the head block.
			return head == null || head.length <= 0;
		}
	}

	public static final class BufferBlock extends CommandBuffer {
		public BufferBlock next = null;

		public BufferBlock(byte[] data, int size) {
			this(null, size, null);
		}

		public BufferBlock(byte[] data, int size, BufferBlock next) {
			super(data, size);
			this.next = null;
		}

		public final BufferBlock getNext() {
			return next;
		}
	}

	@Override
	public String toString() {
		return HexUtils.toHexString(buffer, 0, length, HexUtils.Prefix.WithOx);
	}
}
