package app.bluetooth;

import app.device.DeviceHolder;
import app.util.StringUtils;

import java.util.Comparator;

/**
 * Orders DeviceInfo entries by name, ignoring case. The compare method handles null names.
 */
public final class DeviceNameComparator implements Comparator {

    @Override
    public final int compare(Object left, Object right) {

        DeviceHolder.DeviceInfo a = (DeviceHolder.DeviceInfo) left;
        DeviceHolder.DeviceInfo b = (DeviceHolder.DeviceInfo) right;

        String aname = a.name;
        String bname = b.name;
        return StringUtils.compareIgnoreCaseNullSafe(aname, bname);
    }
}
