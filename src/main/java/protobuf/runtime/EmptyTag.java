/*
 * Defines a stateless final class whose only behavior comes from Object.
 */
package protobuf.runtime;

public final class EmptyTag {}
