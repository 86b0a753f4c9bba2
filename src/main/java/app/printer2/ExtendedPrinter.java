/*
 * Extends the printer connection contract with richer device data and extra callbacks.
 * PrinterAddressRssi pairs an existing PrinterAddress with a signal reading and a second
 * AddressType. PrinterParam holds the full, mutable set of printer settings and capability lists.
 * ExtendedPrinterListener adds result, parameter-change and connect or disconnect callbacks on top
 * of PrinterListener, with command results arriving as CommandBuffer.BufferChain objects.
 */
package app.printer2;

import android.annotation.SuppressLint;

import printer.protocol.CommandBuffer;
import app.util.HexInt;
import app.util.HexUtils;
import app.util.StringUtils;

import java.util.Arrays;

@SuppressLint({"MissingPermission", "DefaultLocale"})
public interface ExtendedPrinter extends DeviceHolder {

    // deviceType is stored apart from the inherited addressType, and nothing here requires the two
    // to agree.
    public static class PrinterAddressRssi extends PrinterAddress {
        public final AddressType deviceType;
        public final Integer rssi;

        /**
         * Reads shownName, macAddress and addressType straight from src, so src must be non-null.
         * rssi may be null.
         */
        public PrinterAddressRssi(PrinterAddress src, AddressType addrType, Integer rssi) {
            super(src.shownName, src.macAddress, src.addressType);
            this.deviceType = addrType;
            this.rssi = rssi;
        }

        /**
         * First requires the base match on addressType and on the address ignoring case. Against
         * another PrinterAddressRssi it also compares deviceType and rssi, treating two null
         * readings as equal. Against a plain PrinterAddress or a String the base match alone
         * decides, and the extra fields are ignored.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }
            try {
                if (o instanceof PrinterAddressRssi) {
                    PrinterAddressRssi other = (PrinterAddressRssi) o;
                    return this.deviceType == other.deviceType && (this.rssi == null ? other.rssi == null : this.rssi.equals(other.rssi));
                } else {
                    // Reached only after super.equals passed, which already limits o to a
                    // PrinterAddress or a String, so this branch yields true.
                    return (o instanceof PrinterAddress) || (o instanceof String);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Reuses the PrinterAddress label and adds rssi; deviceType is not printed.
         */
        public String toString() {
            return "PrinterAddress [shownName=" + this.shownName + ", macAddress=" + this.macAddress + ", addressType=" + this.addressType + ", rssi=" + this.rssi + "]";
        }
    }

    // Every field is public and writable. The three capability arrays never hold null when they
    // are set through the constructor or the setters.
    public static class PrinterParam implements Cloneable {
        public String manufacturer;
        public String seriesName;
        public String devIntName;
        public int peripheralFlags;
        public int hardwareFlags;
        public int softwareFlags;
        public int attributeFlags;
        public int upgradeCRC;
        public int[] supportedGapTypes;
        public int[] supportedLanguages;
        public int[] supportedMotorModes;
        public String deviceAddress;
        public int deviceAddrType;
        public int deviceType;
        public String deviceVersion;
        public int gapLength;
        public int gapType;
        public String deviceName;
        public int language;
        public int motorMode;
        public int printerDPI;
        public int printerWidth;
        public String softwareVersion;
        public int printDarkness;
        public int darknessCount;
        public int darknessMinSuggested;
        public int printSpeed;
        public int speedCount;
        public int autoPowerOffMins;

        /**
         * Arguments map to fields in the same order, except darkMinSuggested, which lands in
         * darknessMinSuggested. The arrays go through the setters so the object keeps its own
         * copies.
         */
        public PrinterParam(int deviceType, String deviceName, String deviceVersion, String softwareVersion,
                            String deviceAddress, int deviceAddrType, int printerDPI, int printerWidth, int printDarkness,
                            int darknessCount, int darkMinSuggested, int printSpeed, int speedCount, int gapType,
                            int gapLength, int motorMode, int autoPowerOffMins, int language, int[] supportedGapTypes,
                            int[] supportedMotorModes, int[] supportedLanguages, String manufacturer, String seriesName,
                            String devIntName, int peripheralFlags, int hardwareFlags, int softwareFlags,
                            int attributeFlags, int upgradeCRC) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.printerDPI = printerDPI;
            this.printerWidth = printerWidth;
            this.printDarkness = printDarkness;
            this.darknessCount = darknessCount;
            this.darknessMinSuggested = darkMinSuggested;
            this.printSpeed = printSpeed;
            this.speedCount = speedCount;
            this.gapType = gapType;
            this.gapLength = gapLength;
            this.motorMode = motorMode;
            this.autoPowerOffMins = autoPowerOffMins;
            this.language = language;
            setSupportedGapTypes(supportedGapTypes);
            setSupportedMotorModes(supportedMotorModes);
            setSupportedLanguages(supportedLanguages);
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
            this.attributeFlags = attributeFlags;
            this.upgradeCRC = upgradeCRC;
        }

        @Override
        public PrinterParam clone() {
            try {
                return (PrinterParam) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A null or empty argument becomes a zero-length array rather than null, so readers can
         * use .length without a null check. Otherwise the values are copied, so later writes to
         * the caller's array do not reach this object.
         */
        public void setSupportedGapTypes(int[] gapTypes) {
            if (gapTypes == null || gapTypes.length <= 0) {
                this.supportedGapTypes = new int[0];
                return;
            }
            this.supportedGapTypes = new int[gapTypes.length];
            System.arraycopy(gapTypes, 0, this.supportedGapTypes, 0, gapTypes.length);
        }

        /**
         * Same copy-and-default rule as setSupportedGapTypes, applied to languages.
         */
        public void setSupportedLanguages(int[] languages) {
            if (languages == null || languages.length <= 0) {
                this.supportedLanguages = new int[0];
                return;
            }
            this.supportedLanguages = new int[languages.length];
            System.arraycopy(languages, 0, this.supportedLanguages, 0, languages.length);
        }

        /**
         * Same copy-and-default rule as setSupportedGapTypes, applied to motor modes.
         */
        public void setSupportedMotorModes(int[] motorModes) {
            if (motorModes == null || motorModes.length <= 0) {
                this.supportedMotorModes = new int[0];
                return;
            }
            this.supportedMotorModes = new int[motorModes.length];
            System.arraycopy(motorModes, 0, this.supportedMotorModes, 0, motorModes.length);
        }

        /**
         * Compares every field, the arrays element by element through Arrays.equals and the
         * strings through StringUtils.equalsNullSafe. Because the setters turn null and empty
         * input alike into zero-length arrays, those two inputs compare equal. An argument of
         * another class makes the cast throw and returns false through the catch.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            try {
                PrinterParam other = (PrinterParam) o;
                return this.deviceType == other.deviceType && StringUtils.equalsNullSafe(this.deviceName, other.deviceName) && StringUtils.equalsNullSafe(this.deviceVersion, other.deviceVersion) && StringUtils.equalsNullSafe(this.deviceAddress, other.deviceAddress) && this.deviceAddrType == other.deviceAddrType && this.printerDPI == other.printerDPI && this.printerWidth == other.printerWidth && this.gapLength == other.gapLength && this.gapType == other.gapType && this.language == other.language && this.motorMode == other.motorMode && this.printDarkness == other.printDarkness && this.darknessCount == other.darknessCount && this.darknessMinSuggested == other.darknessMinSuggested && this.printSpeed == other.printSpeed && this.speedCount == other.speedCount && this.autoPowerOffMins == other.autoPowerOffMins && StringUtils.equalsNullSafe(this.softwareVersion, other.softwareVersion) && Arrays.equals(this.supportedGapTypes, other.supportedGapTypes) && Arrays.equals(this.supportedLanguages, other.supportedLanguages) && Arrays.equals(this.supportedMotorModes, other.supportedMotorModes) && StringUtils.equalsNullSafe(this.manufacturer, other.manufacturer) && StringUtils.equalsNullSafe(this.seriesName, other.seriesName) && StringUtils.equalsNullSafe(this.devIntName, other.devIntName) && this.peripheralFlags == other.peripheralFlags && this.hardwareFlags == other.hardwareFlags && this.softwareFlags == other.softwareFlags && this.attributeFlags == other.attributeFlags && this.upgradeCRC == other.upgradeCRC;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * deviceAddrType is rendered with HexInt and a 0x prefix, and the four flag words and
         * upgradeCRC with HexUtils.toHex. All other numbers print in decimal.
         */
        public String toString() {
            return "PrinterParam [deviceType=" + this.deviceType + ", deviceName=" + this.deviceName + ", deviceVersion=" + this.deviceVersion + ", softwareVersion=" + this.softwareVersion + ", deviceAddress=" + this.deviceAddress + ", deviceAddrType=" + HexInt.intToHex(this.deviceAddrType, true, HexUtils.HexSeparator.WithOx) + ", printerDPI=" + this.printerDPI + ", printerWidth=" + this.printerWidth + ", printDarkness=" + this.printDarkness + ", darknessCount=" + this.darknessCount + ", darknessMinSuggested=" + this.darknessMinSuggested + ", printSpeed=" + this.printSpeed + ", speedCount=" + this.speedCount + ", gapType=" + this.gapType + ", gapLength=" + this.gapLength + ", motorMode=" + this.motorMode + ", autoPowerOffMins=" + this.autoPowerOffMins + ", language=" + this.language + ", supportedGapTypes=" + Arrays.toString(this.supportedGapTypes) + ", supportedMotorModes=" + Arrays.toString(this.supportedMotorModes) + ", supportedLanguages=" + Arrays.toString(this.supportedLanguages) + ", manufacturer=" + this.manufacturer + ", seriesName = " + this.seriesName + ", devIntName = " + this.devIntName + ", peripheralFlags = " + HexUtils.toHex(this.peripheralFlags) + ", hardwareFlags = " + HexUtils.toHex(this.hardwareFlags) + ", softwareFlags = " + HexUtils.toHex(this.softwareFlags) + ", attributeFlags = " + HexUtils.toHex(this.attributeFlags) + ", upgradeCRC = " + HexUtils.toHex(this.upgradeCRC) + "]";
        }
    }

    // An implementer must handle these callbacks in addition to every PrinterListener callback.
    public interface ExtendedPrinterListener extends PrinterListener {
        /**
         * Receives a CommandBuffer.BufferChain with its EventStatus; this is the same chain type
         * that ResultProvider supplies.
         */
        void onResult(CommandBuffer.BufferChain bufferChain, EventStatus eventStatus);

        /**
         * Carries two PrinterParam objects for one address. PrinterParam.equals can tell whether
         * any field differs between them.
         */
        void onParamsChanged(PrinterAddress printerAddress, PrinterParam printerParam, PrinterParam printerParam2);

        void onConnected(PrinterAddress printerAddress, EventStatus eventStatus);

        void onDisconnected(PrinterAddress printerAddress, EventStatus eventStatus);

        void onEvent(EventStatus eventStatus, Object obj);
    }
}
