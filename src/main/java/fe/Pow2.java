package fe;

public final class Pow2 {
    // Rounds up to the next power of two.
    public static int roundToPowerOfTwo(int value) {
        // Examples: 5 gives 8, 8 gives 8, and 1 and 0 give 1. Inputs above 2^30 give a negative
        // result.
        return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }
}
