package util.random

import java.io.Serializable

import util.platform.PlatformSupport

/**
 * Random generator that provides methods to generate random integers in bounded range.
 */
abstract class BoundedRandom {
    
    /**
     * Returns [bitCount] random bits, taken from the upper bits of the next random [Int] value.
     */
    abstract fun nextInt(bitCount: Int): Int
    
    /**
     * Returns the next pseudo-random, uniformly distributed [Int] value
     * from this random number generator's sequence.
     */
    abstract fun nextInt(): Int
    
    /**
     * Returns a pseudo-random, uniformly distributed [Int] value between the specified
     * [from] (inclusive) and [until] (exclusive) values.
     */
    open fun nextInt(from: Int, until: Int): Int {
        checkRange(from, until)
        val n = until - from
        
        // When until - from exceeds Int.MAX_VALUE the width overflows negative; Int.MIN_VALUE
        // alone is a width of 2^31, a power of two.
        if (n > 0 || n == Int.MIN_VALUE) {
            if ((n and -n) == n) { // n is a power of 2
                return from + nextInt(
                    powerOfTwoExponent(n)
                )
            }
            else {
                while (true) {
                    // Dropping the sign bit leaves 31 uniform, non-negative bits.
                    val bits = nextInt() ushr 1
                    val value = bits % n
                    // Overflows below zero only when the block of n values holding bits is cut off
                    // at the top, so those draws are rejected to keep results unbiased.
                    if (bits - value + (n - 1) >= 0) {
                        return from + value
                    }
                }
            }
        }
        else {
            // Width is over 2^31, so more than half of all Int values fall in range and the loop
            // accepts quickly.
            while (true) {
                val rnd = nextInt()
                if (rnd in from until until) {
                    return rnd
                }
            }
        }
    }
    
    /**
     * Companion object exposing shared bounded random generator.
     */
    companion object shared : BoundedRandom(), Serializable {
        private val defaultRandom: BoundedRandom = PlatformSupport.instance.defaultRandom()
        
        override fun nextInt(bitCount: Int): Int = defaultRandom.nextInt(bitCount)
        override fun nextInt(): Int = defaultRandom.nextInt()
        /**
         * Forwarded too, so the delegate's own range logic replaces the base algorithm.
         */
        override fun nextInt(from: Int, until: Int): Int = defaultRandom.nextInt(from, until)
    }
    
}
