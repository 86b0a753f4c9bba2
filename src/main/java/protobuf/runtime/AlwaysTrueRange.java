/*
 * Accepts only the enum numbers 0, 1, 2 and 3 as in range.
 */
package protobuf.runtime;

import com.google.protobuf.Internal;

public final class AlwaysTrueRange implements Internal.EnumVerifier {
   public static final Internal.EnumVerifier INSTANCE = new AlwaysTrueRange();

    @Override
    public final boolean isInRange(int number) {
       // Negative numbers and any number from 4 upward return false.
       return number == 0 || number == 1 || number == 2 || number == 3;
    }
 }
