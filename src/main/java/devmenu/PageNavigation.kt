package devmenu

import android.content.Context
import com.ixmeto.library.activity.MiniProgramActivity
import mode.OfflineMode

/**
 * Opens a page by its url in the mini-program container, as the menu actions call it. The
 * container's toolbar carries no menu of its own, so showMenu is taken and not used.
 */
internal fun MiniProgramActivity.Companion.navigate(
    context: Context,
    url: String,
    offlineMode: OfflineMode,
    showTitleBar: Boolean,
    showMenu: Boolean
) = navigate(context, url, offlineMode = offlineMode, showToolBar = showTitleBar)
