package app.text

internal object Indenter {

    /**
     * @param level  缩进级别（嵌套深度）
     * @param form 为 true 时跳过第一个缩进
     * [true, 1] to "" // 1级时不缩进
     * [true, 2] to "      " // 2级
     * [true, 3] to "            " // 3级
     * [false, 1] to "      "     // 1级
     * [false, 2] to "            " // 2级
     * [false, 3] to "                  " // 3级
     */
    fun indent(level: Int, form: Boolean): String {
        val sb = StringBuilder()
        for (i in 0 until level) {
            // Each level adds six spaces. With form the first level is skipped, so level 3 gives
            // 12 spaces instead of 18.
            if (!form || i != 0) sb.append("      ")
        }
        return sb.toString()
    }

}
