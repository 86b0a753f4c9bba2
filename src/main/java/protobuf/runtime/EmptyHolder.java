/*
 * Declares a final class with no fields, no methods and no declared constructor.
 */
package protobuf.runtime;

public final class EmptyHolder {}
