/*
 * Checks protobuf enum values, returning true only for 0, 1, 2 or 3.
 */
package protobuf.runtime;

import com.google.protobuf.Internal;

public final class AlwaysTrueRangeAlt implements Internal.EnumVerifier {
  /**
   * A single stateless shared instance serves every caller.
   */
  public static final Internal.EnumVerifier INSTANCE = new AlwaysTrueRangeAlt();

  @Override
  public final boolean isInRange(int value) {
    return value == 0 || value == 1
        || value == 2
        || value == 3;
  }
}
