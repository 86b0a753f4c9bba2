/*
 * Turns optional print settings from a Bundle into framed commands (density, speed, gap type, gap
 * length, motor mode), then appends the environment's command chain after them. env must not be
 * null.
 */
package printer.protocol;

import android.os.Bundle;

import printer.core.PrinterEnv;

public final class PrinterSetup {

	public CommandBuffer.BufferChain commands;

	public PrinterSetup(PrinterEnv env, Bundle setup) {
		commands = new CommandBuffer.BufferChain();

		if (setup != null) {
			int val;

			// A missing key reads as -1, so absent or above-0xFF values add no command.
			val = setup.getInt("PRINT_DENSITY", -1);
			if ((val >= 0) && (val <= 0xFF)) {
				commands.appendPair((byte) 0x43, (byte) val);
			}

			val = setup.getInt("PRINT_SPEED", -1);
			if ((val >= 0) && (val <= 0xFF)) {
				commands.appendPair((byte) 0x44, (byte) val);
			}

			val = setup.getInt("GAP_TYPE", -1);
			if ((val >= 0) && (val <= 0xFF)) {
				commands.appendPair((byte) 0x42, (byte) val);
			}

			val = setup.getInt("GAP_LENGTH_01MM", -1);
			if (val >= 0) {
				// Up to 0x3FFF fits the length encoding, so 500 becomes C1 F4. Larger values are
				// capped at 0x3FFFFF and sent as three bytes with the flag in the first: 20000
				// gives C0 4E 20.
				if (val > 0x3FFF) {
					val = Math.min(val, 0x3FFFFF);
					byte[] gap = new byte[3];

					gap[0] = (byte) (0xC0 | (val >>> 16));
					gap[1] = (byte) (val >>> 8);
					gap[2] = (byte) val;

					commands.appendPacket(new Packet((byte) 0x45, gap));
				} else {
					commands.appendPacket(new Packet((byte) 0x45, (short) val, true));
				}
			}

			val = setup.getInt("MOTOR_MODE", -1);
			if ((val >= 0) && (val <= 0xFF)) {
				commands.appendPair((byte) 0x47, (byte) val);
			}
		}

		commands.appendChain(env.getCommands());
	}

	public final CommandBuffer.BufferChain getCommands() {
		return commands.isEmpty() ? null : commands;
	}
}
