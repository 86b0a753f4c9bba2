package util.threadlocalrandom

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

import util.random.JavaRandomSource

class ThreadLocalRandomSource : JavaRandomSource() {
    
    /**
     * Uses ThreadLocalRandom's own bounded method, which throws when from >= until.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }
    
    /**
     * Not cached: current() belongs to the calling thread.
     */
    override val random: Random get() = ThreadLocalRandom.current()
    
}
