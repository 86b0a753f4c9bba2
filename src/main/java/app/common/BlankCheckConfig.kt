/*
 * Immutable settings pair, scaleRatio defaulting to 10 and checkRate to 99.9, with a readable
 * toString.
 */
package app.common

class BlankCheckConfig (
    val scaleRatio: Int = 10,
    val checkRate: Double = 99.9

) {

    override fun toString(): String {
        return "BlankCheckConfig:scaleRatio=$scaleRatio, checkRate=$checkRate"
    }
}
