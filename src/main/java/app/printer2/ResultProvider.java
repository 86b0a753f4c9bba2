/*
 * Supplies a CommandBuffer.BufferChain on demand through its single getResult method.
 */
package app.printer2;

import printer.protocol.CommandBuffer;

public interface ResultProvider {
    CommandBuffer.BufferChain getResult();
}
