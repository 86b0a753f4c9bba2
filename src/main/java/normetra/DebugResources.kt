package normetra

import app.webinit.R

/** The dev menu icon of the page's debug panel. */
object DebugDrawables {
    val debugIcon = R.drawable.ic_menu_h5_debug
}

/** The bottom sheet that holds the page's debug panel. */
object DebugStyles {
    val bottomSheetTheme = R.style.bottom_sheet_dialog
}
