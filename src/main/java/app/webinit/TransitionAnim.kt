package app.webinit

/**
 * The animations of a page opening and closing.
 */
object TransitionAnim {
    val openEnterAnim = android.R.anim.fade_in
    val openExitAnim = android.R.anim.fade_out
    val closeEnterAnim = android.R.anim.fade_in
    val closeExitAnim = android.R.anim.fade_out
}
