package res;

public final class LayoutIds
{
    public static final int layoutMain;

    static {
        layoutMain = 2131755250;
    }
}
