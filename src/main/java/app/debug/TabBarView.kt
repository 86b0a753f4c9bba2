/*
 * Material tab bar that turns each selection into a callback carrying the chosen tab's text, which
 * equals the name the tab was created from.
 */
package app.debug

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import appconfig.AppConfig
import com.google.android.material.tabs.TabLayout

internal class TabBarView(context: Context, tabList: List<String>, listener: (String) -> Unit) :
    TabLayout(context) {

    init {
        // Deferred with post so that the parent has attached layout params, which getLayoutParams
        // lacks during construction. Tabs and the listener also appear only after this runs.
        post {
            val params = getLayoutParams()
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Height is in raw pixels, not dp.
            params.height = 100
            layoutParams = params
            setSelectedTabIndicatorColor(Color.parseColor(AppConfig.accentColor))

            for (name in tabList) {
                addTab(newTab().setText(name))
            }

            addOnTabSelectedListener(TabSelectionListener(listener))
        }
    }


    class TabSelectionListener(private val listener: (String) -> Unit) :
        TabLayout.OnTabSelectedListener {


        override fun onTabSelected(tab: TabLayout.Tab) {
            listener(tab.text.toString())
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }
    }
}
