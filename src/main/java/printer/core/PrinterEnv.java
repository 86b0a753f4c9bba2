package printer.core;

import printer.protocol.CommandBuffer;

/**
 * Where a print job runs: it adds its own commands after the job's setup commands.
 */
public interface PrinterEnv {
	CommandBuffer.BufferChain getCommands();
}
