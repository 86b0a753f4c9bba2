/*
 * Provides a stateless final type with no members beyond those inherited from Object.
 */
package protobuf.runtime;

public final class EmptyNode {}
