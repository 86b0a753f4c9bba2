package util.random

import java.util.Random

abstract class JavaRandomSource : BoundedRandom() {
    abstract val random: Random
    
    /**
     * Keeps the top bitCount bits of one full random Int.
     */
    override fun nextInt(bitCount: Int): Int = upperBits(random.nextInt(), bitCount)
    
    override fun nextInt(): Int = random.nextInt()
}
