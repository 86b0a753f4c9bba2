package app.bluetooth;

import app.printer2.DeviceHolder;
import app.util.StringUtils;

import java.util.Comparator;

/**
 * Orders printer addresses by shown name, ignoring case. The compare method handles null names.
 */
public final class DeviceNameComparator implements Comparator {

    @Override
    public final int compare(Object left, Object right) {

        DeviceHolder.PrinterAddress a = (DeviceHolder.PrinterAddress) left;
        DeviceHolder.PrinterAddress b = (DeviceHolder.PrinterAddress) right;

        String aname = a.shownName;
        String bname = b.shownName;
        return StringUtils.compareIgnoreCaseNullSafe(aname, bname);
    }
}
