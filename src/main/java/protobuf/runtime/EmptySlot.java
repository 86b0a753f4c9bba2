/*
 * Declares an empty final class whose instances differ from one another only by identity.
 */
package protobuf.runtime;

public final class EmptySlot {}
