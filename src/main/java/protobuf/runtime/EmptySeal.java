/*
 * Defines a final class that contains nothing but the default constructor.
 */
package protobuf.runtime;

public final class EmptySeal {}
