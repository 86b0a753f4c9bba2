/*
 * Defines a final class with no members that cannot be extended and holds no state.
 */
package protobuf.runtime;

public final class EmptyCell {}
