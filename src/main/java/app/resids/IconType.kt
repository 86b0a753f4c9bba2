package app.resids

import com.xsyxsc.hotStore.android.R

/**
 * The icons a page may give its desktop shortcuts, by name.
 */
enum class IconType(val iconRes: Int) {
    Scan(R.drawable.xs_shortcut_scan),
    Order(R.drawable.xs_shortcut_order),
    ShopCart(R.drawable.xs_shortcut_shop_cart),
    Default(R.drawable.xs_shortcut_default)
}
