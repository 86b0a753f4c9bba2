/*
 * Declares an empty final class, so its instances carry no data and it cannot be subclassed.
 */
package protobuf.runtime;

public final class EmptyNote {}
