/*
 * Holds int keys, one per setting. The fields are not final, so their values can be reassigned at
 * runtime.
 */
package app.printer2;

public final class SettingIds {
    public static int styleId01 = 2132082699;
    public static int styleId02 = 2132082700;
    public static int styleId03 = 2132082708;
    public static int styleId04 = 2132082709;
    public static int styleId05 = 2132082711;
    public static int styleId06 = 2132082712;
    public static int styleId07 = 2132082713;
    public static int styleId08 = 2132082714;
    public static int styleId09 = 2132082715;
    public static int bitmapSmooth = 2132082716;
    public static int styleId11 = 2132082717;
    /**
     * UsbMonitor reads this key through BarcodeWriter.getBooleanOrDefault, with true as the
     * default, to decide whether USB permission is requested only while the app is visible.
     */
    public static int usbOnlyWhenVisible = 2132082718;
    public static int styleId13 = 2132082760;
    public static int styleId14 = 2132082761;
}
