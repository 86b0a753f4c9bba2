package util.random

import java.util.Random

@Suppress("unused")
class ThreadLocalJavaRandom : JavaRandomSource() {
    
    private val storage = RandomStorage()
    
    /**
     * Each thread lazily gets its own Random instance.
     */
    override val random: Random get() = storage.get()
    
    private class RandomStorage : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }
}
