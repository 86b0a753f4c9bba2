/*
 * Declares an empty final class that no other class can extend.
 */
package protobuf.runtime;

public final class EmptyToken {}
