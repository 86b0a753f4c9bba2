/*
 * Declares a final empty class whose only constructor is the implicit public no-argument one.
 */
package protobuf.runtime;

public final class EmptyMark {}
