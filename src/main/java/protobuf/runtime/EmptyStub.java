/*
 * Declares a final class that has no fields and no methods of its own.
 */
package protobuf.runtime;

public final class EmptyStub {}
