/*
 * Defines the contract for a printer connection together with the value types and callbacks it
 * passes around. PrinterAddress identifies a device by an address string plus an AddressType.
 * PrinterNfcInfo is parsed from an NFC NDEF intent and converts back to a PrinterAddress.
 * PrinterUtils looks addresses up through BluetoothUtils and hands out the connection from
 * PrinterManager.getInstance. Callers pass a PrinterListener to connect and then receive adapter,
 * connection, info and copy-progress events typed by the nested enums. AddressType ties each
 * transport to an integer code that fromCode maps back, so codes read from hardware bytes become
 * enum values.
 */
package app.printer2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.bluetooth.BluetoothUtils;
import app.usb.UsbMonitor;
import app.util.HexUtils;
import app.util.StringUtils;

import java.util.List;

@SuppressLint({"MissingPermission", "DefaultLocale"})
public interface DeviceHolder {

    public static class PrinterAddress implements Cloneable {
        /**
         * Shared fallback address for USB. The UsbDevice constructor copies its shownName, so
         * every USB address built that way shows the same label.
         */
        public static PrinterAddress DEFAULT_USB = new PrinterAddress("USB Label Printer", "/dev/usb", AddressType.USB);
        public final AddressType addressType;
        /**
         * Acts as the device key. equalsMacAddress compares it ignoring case, and for USB the
         * UsbDevice constructor fills it with the UsbMonitor device name rather than a hardware
         * address.
         */
        public final String macAddress;
        public final String shownName;

        public PrinterAddress(UsbDevice device) {
            this.macAddress = UsbMonitor.getDeviceName(device);
            this.addressType = AddressType.USB;
            this.shownName = DEFAULT_USB.shownName;
        }

        /**
         * Delegates with a null shownName. equals never looks at shownName, so such an address
         * still matches a named one with the same type and address.
         */
        public PrinterAddress(String macAddress, AddressType addressType) {
            this(null, macAddress, addressType);
        }

        /**
         * Returns false both for a null address and for an address whose addressType is null.
         */
        public static boolean isUsbAddress(PrinterAddress address) {
            if (address == null) {
                return false;
            }
            return AddressType.isUsb(address.addressType);
        }

        @Override
        public PrinterAddress clone() {
            try {
                return (PrinterAddress) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A null or empty argument returns false, so two addresses that both lack an address never
         * match. A null own address also fails, because equalsIgnoreCase(null) is false. Case is
         * ignored, so "aa:bb" matches "AA:BB".
         */
        public boolean equalsMacAddress(String macAddress) {
            if (TextUtils.isEmpty(macAddress)) {
                return false;
            }
            return macAddress.equalsIgnoreCase(this.macAddress);
        }

        public boolean hasMacAddress() {
            return !TextUtils.isEmpty(this.macAddress);
        }

        /**
         * Two PrinterAddress objects are equal when addressType is identical and the addresses
         * match ignoring case. A String argument is also accepted and compared with macAddress
         * alone, without any type check.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            try {
                if (!(o instanceof PrinterAddress)) {
                    return o instanceof String ? equalsMacAddress((String) o) : false;
                } else {
                    PrinterAddress other = (PrinterAddress) o;
                    return this.addressType == other.addressType && equalsMacAddress(other.macAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public String toString() {
            return "PrinterAddress [shownName=" + this.shownName + ", macAddress=" + this.macAddress + ", addressType=" + this.addressType + "]";
        }

        /**
         * Main constructor; the two-argument constructor delegates here.
         */
        public PrinterAddress(String shownName, String macAddress, AddressType addressType) {
            this.macAddress = macAddress;
            this.addressType = addressType;
            this.shownName = shownName;
        }
    }

    public interface PrinterListener {
        void onAdapterEvent(AdapterEvent adapterEvent, Object obj);

        void onConnectionChange(PrinterAddress printerAddress, ConnectionState connectionState);

        void onInfo(PrinterAddress printerAddress, PrinterNfcInfo printerNfcInfo);

        void onCopyProgress(PrinterAddress printerAddress, Object printData, CopyStatus copyStatus, Object info);
    }

    // Static lookups through BluetoothUtils.findDevices. The integer second argument is passed on
    // exactly as written here.
    public static class PrinterUtils {
        public static List<PrinterAddress> listPrinters(String deviceName) {
            return BluetoothUtils.findDevices(deviceName, 2);
        }

        /**
         * Passes a null name on to findPrinter; what a null name matches is decided inside
         * BluetoothUtils.
         */
        public static PrinterAddress findDefaultPrinter() {
            return findPrinter(null);
        }

        /**
         * Calls findDevices with 0 first and calls it with 2 only when the first result is null or
         * empty. The first entry of whichever list is non-empty is returned, or null when both are
         * empty.
         */
        public static PrinterAddress findPrinter(String deviceName) {
            List<PrinterAddress> printers1 = BluetoothUtils.findDevices(deviceName, 0);
            if (printers1 != null && !printers1.isEmpty()) {
                return printers1.get(0);
            }
            List<PrinterAddress> printers2 = BluetoothUtils.findDevices(deviceName, 2);
            if (printers2 == null || printers2.isEmpty()) {
                return null;
            }
            return printers2.get(0);
        }

        public static boolean isAllowedDevice(String deviceName, String filterString) {
            return BluetoothUtils.isAllowedDevice(deviceName, filterString);
        }

        /**
         * Returns whatever PrinterManager.getInstance yields, typed as the DeviceHolder contract.
         */
        public static DeviceHolder getConnection() {
            return PrinterManager.getInstance();
        }
    }

    // Extends EventCallback, so an implementer must handle raw bytes in onData as well as status
    // changes in onStatus.
    public interface DataCallback extends EventCallback {
        void onData(byte[] data);
    }

    public interface EventCallback {
        void onStatus(EventStatus eventStatus, Object obj);
    }

    // Printer identity read from an NFC tag. parseNfcIntent fills only type, name, address,
    // address type, DPI and width; it leaves the other strings null and the three flag words 0.
    public static class PrinterNfcInfo implements Cloneable {
        public final String deviceAddress;
        public final int deviceAddrType;
        public final int deviceDPI;
        public final String deviceName;
        public final int deviceType;
        public final String deviceVersion;
        public final String softwareVersion;
        public final int deviceWidth;
        public final String devIntName;
        public final String manufacturer;
        public final int peripheralFlags;
        public final int hardwareFlags;
        public final int softwareFlags;
        public final String seriesName;

        public PrinterNfcInfo(int deviceType, String deviceName, String deviceVersion, String softwareVersion, String deviceAddress, int deviceAddrType, int deviceDPI, int deviceWidth, String manufacturer, String seriesName, String devIntName, int peripheralFlags, int hardwareFlags, int softwareFlags) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.deviceDPI = deviceDPI;
            this.deviceWidth = deviceWidth;
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
        }

        /**
         * Returns null instead of throwing for a null intent, a missing or empty NDEF array, or a
         * payload that fails the frame checks. Only the first record of the first message is read.
         */
        public static PrinterNfcInfo parseNfcIntent(Intent intent) {
            if (intent == null) {
                return null;
            }
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
            if (rawMsgs == null || rawMsgs.length <= 0 || rawMsgs[0] == null) {
                return null;
            }
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            byte[] payload = msg.getRecords()[0].getPayload();
            // Frame starts with 0xAA, ends with 0xBB and carries its body length in the second byte
            if (payload == null || payload.length < 9 || payload[0] != (byte) -86 || payload[payload.length - 1] != (byte) -69 || (payload[1] & 255) != payload.length - 3) {
                return null;
            }
            // The name starts at offset 24, so a payload of 25 bytes or fewer is rejected even
            // when its framing passed.
            if (payload.length <= 25) {
                return null;
            }
            // Reads from offset 24, with the index of the trailing end byte passed as the upper
            // bound.
            String deviceName = StringUtils.readCString(payload, 24, payload.length - 1);
            // The address bytes sit at offsets 2 to 7 in reverse order: offset 7 becomes the first
            // pair and offset 2 the last. Each byte is masked to unsigned and printed as two
            // upper-case hex digits.
            String deviceAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", payload[7] & 255, payload[6] & 255, payload[5] & 255, payload[4] & 255, payload[3] & 255, payload[2] & 255);
            // Type comes from offset 10 and address type from offset 15, both unsigned. DPI and
            // width are each built from a byte pair by HexUtils.bytesToShort, at offsets 11-12 and
            // 13-14.
            return new PrinterNfcInfo(payload[10] & 255, deviceName, null, null, deviceAddress, payload[15] & 255, HexUtils.bytesToShort(payload[11], payload[12]), HexUtils.bytesToShort(payload[13], payload[14]), null, null, null, 0, 0, 0);
        }

        @Override
        public PrinterNfcInfo clone() {
            try {
                return (PrinterNfcInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * deviceName becomes the shown label, and the address-type byte goes through
         * AddressType.fromCode. An unrecognised code therefore still yields a constant, SPP unless
         * its low four bits are 4 or 15.
         */
        public PrinterAddress toPrinterAddress() {
            return new PrinterAddress(this.deviceName, this.deviceAddress, AddressType.fromCode(this.deviceAddrType));
        }

        /**
         * Compares every field: numbers exactly and strings through
         * StringUtils.equalsIgnoreCaseNullSafe. An argument of another class makes the cast throw,
         * and the catch turns that into false.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            try {
                PrinterNfcInfo other = (PrinterNfcInfo) o;
                return this.deviceAddrType == other.deviceAddrType && StringUtils.equalsIgnoreCaseNullSafe(this.deviceName, other.deviceName) && StringUtils.equalsIgnoreCaseNullSafe(this.deviceVersion, other.deviceVersion) && StringUtils.equalsIgnoreCaseNullSafe(this.softwareVersion, other.softwareVersion) && StringUtils.equalsIgnoreCaseNullSafe(this.deviceAddress, other.deviceAddress) && this.deviceDPI == other.deviceDPI && this.deviceType == other.deviceType && this.deviceWidth == other.deviceWidth && StringUtils.equalsIgnoreCaseNullSafe(this.manufacturer, other.manufacturer) && StringUtils.equalsIgnoreCaseNullSafe(this.seriesName, other.seriesName) && StringUtils.equalsIgnoreCaseNullSafe(this.devIntName, other.devIntName) && this.peripheralFlags == other.peripheralFlags && this.hardwareFlags == other.hardwareFlags && this.softwareFlags == other.softwareFlags;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public String toString() {
            return "PrinterNfcInfo [deviceType=" + this.deviceType + ", deviceName=" + this.deviceName + ", deviceVersion=" + this.deviceVersion + ", softwareVersion=" + this.softwareVersion + ", deviceAddress=" + this.deviceAddress + ", deviceAddrType=" + this.deviceAddrType + ", deviceDPI=" + this.deviceDPI + ", deviceWidth=" + this.deviceWidth + ", manufacturer=" + this.manufacturer + ", seriesName=" + this.seriesName + ", devIntName=" + this.devIntName + ", peripheralFlags=" + this.peripheralFlags + ", hardwareFlags=" + this.hardwareFlags + ", softwareFlags=" + this.softwareFlags + "]";
        }
    }

    public enum AdapterEvent {
        AdapterEnabling, 
        AdapterEnabled, 
        AdapterDisabled, 
        DeviceBonding, 
        DeviceBonded, 
        DeviceUnbonded
    }

    // fromCode reads codes of 240 and up as WiFi or USB, and tells the Bluetooth kinds apart by
    // their low four bits.
    public enum AddressType {
        SPP(16), 
        BLE(20), 
        DUAL(31), 
        WiFi(240), 
        USB(248);
        
        public final int code;

        private AddressType(int code) {
            this.code = code;
        }

        public static boolean isUsb(AddressType addressType) {
            if (addressType == null) {
                return false;
            }
            return addressType == USB;
        }

        /**
         * Returns 0 for null, a code that none of the constants uses.
         */
        public static int getCodeOf(AddressType addressType) {
            if (addressType == null) {
                return 0;
            }
            return addressType.getCode();
        }

        /**
         * Worked cases: 245 lies in 240-247 and gives WiFi, and 248 gives USB. 20 has low bits 4
         * and gives BLE, 31 has low bits 15 and gives DUAL, and 16 gives SPP. Codes above 248 skip
         * both early returns and fall to the switch, so 255 gives DUAL. Every constant's own code
         * maps back to that constant.
         */
        public static AddressType fromCode(int addressTypeCode) {
            if (addressTypeCode >= 240) {
                if (addressTypeCode < 248) {
                    return WiFi;
                }
                if (addressTypeCode == 248) {
                    return USB;
                }
            }
            switch (addressTypeCode & 15) {
                case 4:
                    return BLE;
                case 15:
                    return DUAL;
                default:
                    return SPP;
            }
        }

        public final int getCode() {
            return this.code;
        }
    }

    // Four states share value 2, so getValue only separates Disconnected (0), Connecting (1) and
    // the connected group (2). Compare the constants themselves to tell Printing from Working.
    public enum ConnectionState {
        Connecting(1), 
        Connected(2), 
        Connected2(2), 
        Printing(2), 
        Working(2), 
        Disconnected(0);
        
        public final int value;

        private ConnectionState(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }
    }

    public enum CopyStatus {
        Connected, 
        StartCopy, 
        DataEnded, 
        Success, 
        Failed
    }

    public enum EventStatus {
        Start, 
        Success, 
        Success2, 
        Failed, 
        Cancelled, 
        Timeout, 
        Info
    }

    public enum PrintStatus {
        OK, 
        IsPrinting, 
        IsRotating, 
        VolTooLow, 
        VolTooHigh, 
        TphNotFound, 
        TphTooHot, 
        TphTooCold, 
        TphOpened, 
        LabelCanOpend, 
        CoverOpened, 
        No_Paper, 
        No_Ribbon, 
        Unmatched_Ribbon, 
        Usedup_Ribbon, 
        Usedup_Ribbon2, 
        Cancelled, 
        Disconnected, 
        Timeout, 
        Other
    }

    void cancel();

    void disconnect();

    // The listener passed here is the one the PrinterListener callbacks are declared for. The
    // result is a boolean success flag.
    boolean connect(Context context, PrinterListener listener);

    boolean connectTo(PrinterAddress printerAddress);

    boolean isConnecting();

    void release();

    // Bitmaps are pulled from the provider instead of being passed as a list. The Bundle carries
    // extra options.
    boolean print(BitmapListProvider bitmapListProvider, Bundle bundle);

    // Returns the same PrinterNfcInfo type that parseNfcIntent builds.
    PrinterNfcInfo getPrinterInfo();

    boolean isPaired(PrinterAddress printerAddress);

    boolean isEnabled();

    ConnectionState getState();

}
