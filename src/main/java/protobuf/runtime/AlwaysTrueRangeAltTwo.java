/*
 * Answers the protobuf EnumVerifier range check by accepting 0 through 3 and rejecting all other
 * values.
 */
package protobuf.runtime;

import com.google.protobuf.Internal;

public final class AlwaysTrueRangeAltTwo implements Internal.EnumVerifier {
  public static final Internal.EnumVerifier INSTANCE = new AlwaysTrueRangeAltTwo();

  @Override
  public final boolean isInRange(int value) {
    // For example, 3 passes, while -1 and 4 fail.
    return value == 0
        || value == 1
        || value == 2
        || value == 3;
  }
}
