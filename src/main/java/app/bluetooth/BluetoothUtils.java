/*
 * Recognises supported printers from their Bluetooth names and wraps common Android Bluetooth
 * adapter, device and socket calls. A name first has to pass the shared deviceFilter.
 * parseDeviceType then reads the serial after the last '-', verifies its check character and maps
 * two of its digits to a ConnectionType, optionally filling a ConnectionOptions. Name rules and
 * the LSPP whitelist are static maps built lazily from preferences on first use and shared by all
 * callers. findDevices ties these together by keeping bonded devices whose names parse, applying a
 * per-call filter, and returning PrinterAddress entries sorted by name. Most adapter and device
 * helpers catch any Throwable and return null, an empty value, BOND_NONE or false instead of
 * throwing.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import app.barcode.BarcodeWriter;
import app.device.DeviceConstants;
import app.printer2.DeviceHolder.PrinterAddress;
import app.printer2.DeviceHolder.AddressType;
import app.device.DeviceSupport;
import app.prefs.Preferences;
import app.util.DzLogger;
import app.util.InsertionSortList;
import app.util.StringUtils;
import printer.core.PrinterDefaults;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

@SuppressLint("MissingPermission")
public class BluetoothUtils {

    public static DzLogger log = DzLogger.getLogger("DzPrinter.BluetoothUtils");

    /**
     * The standard Bluetooth Serial Port Profile service class UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Global filter that parseDeviceType applies to every name, built once at class load from the
     * string BarcodeWriter returns for deviceFilterKey. At level 1 it accepts -D serial names
     * before any rule is checked, but -O serial names still need to pass the rules.
     */
    public static DeviceFilter deviceFilter = new DeviceFilter(
            BarcodeWriter.getStringOrDefault(DeviceConstants.deviceFilterKey, null), 1);

    /**
     * Resolution lookup indexed by serial digit 4 modulo 5, so parseDeviceType only ever reads
     * indexes 0 to 4.
     */
    public static int[] dpiTable = {
            360, 180, 203, 300, 600,
    };

    /**
     * Link kinds a name can resolve to; parseDeviceType returns None directly when the global
     * filter rejects the name.
     */
    public static enum ConnectionType {
        None,
        LSPP,
        SPP,
        BLE,
        Dual,
    }

    /**
     * Parses a semicolon-separated rule list into allow and block sets and decides whether a
     * Bluetooth name passes. Block rules are checked before allow rules, and when there are no
     * allow rules every unblocked name passes.
     */
    public static final class DeviceFilter {
        /**
         * Matched against the whole name, which must end in '-D', 4-5 digits, 2-3 digits or
         * capitals, then 2 digits, as in "Printer-D12345AB12".
         */
        public static Pattern dualSuffixPattern = Pattern.compile(".*-D[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$");
        public static Pattern oemSuffixPattern = Pattern.compile(".*-O[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$");

        public List<String> allowedNames;
        public List<String> blockedNames;
        public List<Pattern> allowedPatterns;
        public List<Pattern> blockedPatterns;
        public int level;

        /**
         * Defaults to level 2, so names with either a -D or an -O serial are accepted before any
         * rule is checked.
         */
        public DeviceFilter(String filterString) {
            this(filterString, 2);
        }

        /** level: above 0 also accepts names ending in a -D serial, 2 and above also a -O serial */
        public DeviceFilter(String filterString, int level) {
            // The lists start empty so that accepts still works when the filter string yields no
            // rules.
            this.allowedNames = new ArrayList<>();
            this.blockedNames = new ArrayList<>();
            this.allowedPatterns = new ArrayList<>();
            this.blockedPatterns = new ArrayList<>();

            this.level = level;

            // A null result or no entries leaves all four lists empty, and the filter then accepts
            // every non-empty name.
            String[] filters = StringUtils.splitBySemicolon(filterString, ';');
            if (filters != null && filters.length > 0) {
                for (String rule : filters) {
                    rule = StringUtils.nullToEmpty(rule).trim();
                    if (TextUtils.isEmpty(rule)) {
                        continue;
                    }

                    // A rule without a leading sign is an allow rule; a leading '+' or '-' is
                    // stripped, and a bare sign is skipped.
                    boolean allow = true;
                    switch (rule.charAt(0)) {
                    case '+': // allow name
                        rule = rule.substring(1).trim();
                        if (rule.isEmpty()) {
                            continue;
                        }
                        break;
                    case '-': // block name
                        allow = false;
                        rule = rule.substring(1).trim();
                        if (rule.isEmpty()) {
                            continue;
                        }
                        break;
                    }

                    // rules containing regex characters are compiled as patterns
                    if (StringUtils.indexOfAny(rule, "()[]{},^$\\/*?") >= 0) {
                        try {
                            if (allow) {
                                allowedPatterns.add(Pattern.compile(rule));
                            } else {
                                blockedPatterns.add(Pattern.compile(rule));
                            }
                        } catch (Throwable ex) {
                            // An invalid expression is printed and dropped, so the remaining rules
                            // still load; valid patterns are case-sensitive and must match the
                            // whole string, while plain names compare ignoring case.
                            ex.printStackTrace();
                        }
                    } else if (allow) {
                        allowedNames.add(rule);
                    } else {
                        blockedNames.add(rule);
                    }
                }
            }
        }

        /**
         * Returns false for null or empty names. Each rule is tried against the full name and
         * against the text before its last '-', so "Label-1234" is blocked by a rule of either
         * "Label" or "Label-1234".
         */
        public final boolean accepts(String name) {
            if (TextUtils.isEmpty(name)) {
                return false;
            }

            // The serial shortcuts return before the block lists are consulted, so at level 1 or
            // above a name with a -D serial passes even if a block rule names it.
            if (level > 0) {
                // name ending with -D serial
                if (name.indexOf("-D") > 0 && dualSuffixPattern.matcher(name).matches()) {
                    return true;
                }
            }
            if (level >= 2) {
                // name ending with -O serial
                if (name.indexOf("-O") > 0 && oemSuffixPattern.matcher(name).matches()) {
                    return true;
                }
            }

            // prefix name
            String prefix = BluetoothUtils.stripModelSuffix(name);
            for (String e : blockedNames) {
                if (StringUtils.equalsIgnoreCaseNullSafe(e, prefix)) {
                    return false;
                }
                if (StringUtils.equalsIgnoreCaseNullSafe(e, name)) {
                    return false;
                }
            }
            for (Pattern e : blockedPatterns) {
                if (e.matcher(prefix).matches()) {
                    return false;
                }
                if (e.matcher(name).matches()) {
                    return false;
                }
            }

            for (String e : allowedNames) {
                if (StringUtils.equalsIgnoreCaseNullSafe(e, prefix)) {
                    return true;
                }
                if (StringUtils.equalsIgnoreCaseNullSafe(e, name)) {
                    return true;
                }
            }
            for (Pattern e : allowedPatterns) {
                if (e.matcher(prefix).matches()) {
                    return true;
                }
                if (e.matcher(name).matches()) {
                    return true;
                }
            }

            // Only allow rules narrow the result. For example, the filter "-Test" accepts "Label"
            // but rejects "Test-1", whose prefix "Test" is blocked.
            if (allowedNames.isEmpty() && allowedPatterns.isEmpty()) {
                return true;
            }

            return false;
        }
    }

    /**
     * Per-connection settings that parseDeviceType fills in from a printer's serial when a caller
     * passes one.
     */
    public static final class ConnectionOptions implements Cloneable {
        public String namePrefix;

        public BluetoothUtils.ConnectionType type;

        public String pinCode = "0000";
        /**
         * Bit 0x1000 is set or cleared by parseDeviceType from serial digit 4.
         */
        public int flags = 0;
        /**
         * Initial resolution and print width come from BarcodeWriter lookups, with 203 and 384
         * passed as the defaults.
         */
        public int dpi = BarcodeWriter.getIntOrDefault(PrinterDefaults.resolution, 203);
        public int printWidth = BarcodeWriter.getIntOrDefault(PrinterDefaults.printWidth, 384);

        /**
         * The default of 9999 counts as having a signal, because hasSignal treats only 0 as none.
         */
        public short signalLevel = 9999;
        public short model = 0;

        public ConnectionOptions() {
        }

        public final boolean hasSignal() {
            return signalLevel != 0;
        }

        /**
         * Makes a shallow field copy through Object.clone. All fields are primitives, strings or
         * an enum, so the copy shares nothing mutable. The class implements Cloneable, so the null
         * result in the catch is not expected.
         */
        public final ConnectionOptions copy() {
            ConnectionOptions opts = null;
            try {
                opts = (ConnectionOptions) super.clone();
            } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
                opts = null;
            }
            return opts;
        }

        @Override
        public final Object clone() {
            return copy();
        }
    }

    /**
     * Built lazily from preferences, where null means not loaded yet; keys are stored uppercase.
     */
    public static HashMap<String, Boolean> lsppWhitelist = null;
    public static HashMap<String, Boolean> nameRules = null;
    /**
     * True when nameRules holds at least one allow entry, in which case isNameAllowed rejects any
     * prefix that has no rule of its own.
     */
    public static boolean hasAllowRules = false;

    /**
     * Replaces nameRules from a delimited token list. '+X' or plain 'X' allows X, and '-X' blocks
     * it. A later token for the same name overwrites an earlier one, so "A" followed by "-A"
     * leaves A blocked. The finished map replaces nameRules in one assignment at the end.
     */
    public static synchronized void loadNameRules(String value) {
        HashMap<String, Boolean> rules = new HashMap<>();
        hasAllowRules = false;

        String[] tokens = StringUtils.splitDelimiters(value);
        if (tokens != null) {
            for (String token : tokens) {
                token = StringUtils.nullToEmpty(token).trim();
                // Uppercasing happens before the sign check, so rule names line up with the
                // uppercase letter prefixes that parseDeviceType extracts.
                token = StringUtils.toUpperCaseSafe(token);
                if (TextUtils.isEmpty(token)) {
                    continue;
                }

                char first = token.charAt(0);
                switch (first) {
                case '+':
                    token = token.substring(1).trim();
                    if (!token.isEmpty()) {
                        rules.put(token, true);
                        hasAllowRules = true;
                    }
                    break;
                case '-':
                    token = token.substring(1).trim();
                    if (!token.isEmpty()) {
                        rules.put(token, false);
                    }
                    break;
                default:
                    rules.put(token, true);
                    hasAllowRules = true;
                    break;
                }
            }
        }

        nameRules = rules;
    }

    /**
     * Checks full device names against the LSPP whitelist, which is loaded once from preferences;
     * both sides are uppercased, so the comparison ignores case.
     */
    public static boolean isWhitelisted(String name) {
        if (lsppWhitelist == null) {
            synchronized (BluetoothUtils.class) {
                HashMap<String, Boolean> value = new HashMap<>();
                String[] names = StringUtils.splitDelimiters(
                        Preferences.getValue(DeviceConstants.lsppWhitelistKey));
                if (names != null) {
                    for (String n : names) {
                        n = StringUtils.nullToEmpty(n).trim();
                        if (TextUtils.isEmpty(n)) {
                            continue;
                        }

                        value.put(StringUtils.toUpperCaseSafe(n), true);
                    }
                }

                lsppWhitelist = value;
            }
        }

        return lsppWhitelist.containsKey(StringUtils.toUpperCaseSafe(name));
    }

    /**
     * With no rules, every prefix is allowed. Otherwise an empty prefix fails, "D" and "O" always
     * pass, and a prefix with its own rule gets that rule's answer. Any other prefix passes only
     * when no allow rules exist, so with only "-AB" loaded "XY" passes, but adding "+CD" makes
     * "XY" fail.
     */
    public static boolean isNameAllowed(String prefix) {
        // Loads the rules from the name rules preference on first use.
        if (nameRules == null) {
            loadNameRules(Preferences.getValue(DeviceConstants.nameRulesKey));
        }

        if (nameRules.isEmpty()) {
            return true;
        }

        if (TextUtils.isEmpty(prefix)) {
            return false;
        }

        if ("D".equals(prefix) || "O".equals(prefix)) {
            return true;
        }

        if (nameRules.containsKey(prefix)) {
            return nameRules.get(prefix).booleanValue();
        }

        return !hasAllowRules;
    }

    /**
     * Parses the name without filling any options.
     */
    public static ConnectionType getDeviceType(String deviceName) {
        return parseDeviceType(deviceName, true, null);
    }

    public static ConnectionType resolveDeviceType(String deviceName, ConnectionOptions opts) {
        return parseDeviceType(deviceName, true, opts);
    }

    /**
     * Takes the type from the serial after the last '-'. A serial looks like an optional 0-2
     * letter model prefix, 4-5 digits, 2-3 digits or capitals, then 2 digits. When opts is not
     * null, it also fills in type, namePrefix, dpi and flag 0x1000. checkConnOpts is not read
     * here.
     */
    public static ConnectionType parseDeviceType(String deviceName, boolean checkConnOpts,
            ConnectionOptions opts) {

        // Null and empty names are rejected here as well, so deviceName is non-null from this
        // point on.
        if (!deviceFilter.accepts(deviceName)) {
            return ConnectionType.None;
        }

        ConnectionType type;

        // isNameAllowed("") is true only when no name rules are loaded, so a whitelisted name
        // reports LSPP only in that case; otherwise it goes on to serial parsing.
        if (DeviceSupport.isLsppSupported() && isWhitelisted(deviceName)) {
            if (isNameAllowed("")) {
                return ConnectionType.LSPP;
            }
        }

        String prefix = "";
        String suffix = "";
        int dsum = 0; // weighted sum for the check character

        // Parsing continues only when at least 8 characters follow the last '-'. For "X-12345678"
        // the dash is at 1 and the length is 10, and 1 + 8 < 10 passes.
        int dashIndex = deviceName.lastIndexOf('-');
        // the serial after the last '-' needs more than 8 characters
        if (dashIndex <= 0 || dashIndex + 8 >= deviceName.length()) {
            return FallbackResolver.resolveFallback(deviceName, opts);
        }

        suffix = deviceName.substring(dashIndex + 1);

        // An anchored match on the whole serial that needs capitals for its letters, for example
        // "1234567890" or "AB1234567890".
        boolean matched = Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$", suffix);

        if (!matched) {
            return FallbackResolver.resolveFallback(suffix, opts);
        }

        // Taken before the prefix is removed; an all-digit serial never has a prefix anyway.
        boolean allDigit = TextUtils.isDigitsOnly(suffix);

        // split off a one- or two-letter model prefix
        if (Character.isDigit(suffix.charAt(1))) {
            if (Character.isDigit(suffix.charAt(0))) {
                prefix = "";
            } else {
                prefix = suffix.substring(0, 1);
                suffix = suffix.substring(1);
                dsum += prefix.charAt(0) * 17;
            }
        } else {
            prefix = suffix.substring(0, 2);
            suffix = suffix.substring(2);
            dsum += prefix.charAt(0) * 11 + prefix.charAt(1) * 13;
        }

        // Only serials of at least 8 characters whose letter prefix passes the name rules
        // continue.
        if (suffix.length() < 8 || !isNameAllowed(prefix)) {
            return FallbackResolver.resolveFallback(suffix, opts);
        }

        // serial[3] is a check character: "5682904137"[weighted sum % 10];
        // all-digit 8-character serials with '0' there are not checked
        if (!allDigit || suffix.length() >= 9 || suffix.charAt(3) != '0') {
            if (allDigit) {
                dsum += (suffix.charAt(0) - '0') * 2;
                dsum += (suffix.charAt(1) - '0') * 3;
                dsum += (suffix.charAt(2) - '0') * 5;
                for (int i = 4; i < suffix.length(); i++) {
                    dsum += (suffix.charAt(i) - '0') * ((i & 1) == 0 ? 7 : 9);
                }
            } else {
                dsum += suffix.charAt(0) * 2;
                dsum += suffix.charAt(1) * 3;
                dsum += suffix.charAt(2) * 5;
                for (int i = 4; i < suffix.length(); i++) {
                    dsum += suffix.charAt(i) * ((i & 1) == 0 ? 7 : 9);
                }
            }

            char checkChar = "5682904137".charAt(dsum % 10);

            if (checkChar != suffix.charAt(3)) {
                return FallbackResolver.resolveFallback(suffix, opts);
            }
        }

        // Serial digits 1-2 divided by 20 choose the type: 00-19 is SPP, 20-39 is Dual, 40-59 is
        // BLE, and higher values go to the fallback. For "1234567890" the digits "23" give 23 / 20
        // = 1, so Dual.
        String trim = suffix.substring(1, 3);
        int totalNum = Integer.parseInt(trim) / 20;

        switch (totalNum) {
        case 0:
            type = ConnectionType.SPP;
            break;
        case 1:
            type = ConnectionType.Dual;
            break;
        case 2:
            type = ConnectionType.BLE;
            break;
        default:
            return FallbackResolver.resolveFallback(suffix, opts);
        }

        if (opts != null) {
            // In a serial of 9 or more characters, digit 4 picks the resolution: 0-4 map through
            // dpiTable directly, and 5-9 reuse it modulo 5 and set flag 0x1000. For example, '6'
            // gives 180 with the flag set.
            if (suffix.length() >= 9 && Character.isDigit(suffix.charAt(4))) {
                // For "1234567890", digit 4 is '5', so the flag is set and dpi becomes
                // dpiTable[0], which is 360.
                int index = suffix.charAt(4) - '0';
                if (index >= 5) {
                    opts.flags |= 0x1000;
                } else {
                    opts.flags &= ~0x1000;
                }
                opts.dpi = dpiTable[index % 5];
            } else {
                // Shorter serials always clear the flag; dpi is then 203 without a letter prefix
                // and 300 with one.
                opts.flags &= ~0x1000;
                if (TextUtils.isEmpty(prefix)) {
                    opts.dpi = 203;
                } else {
                    opts.dpi = 300;
                }
            }
            // type and namePrefix are written only on this successful path; the earlier returns
            // leave opts untouched by this method.
            opts.type = type;
            opts.namePrefix = prefix;
        }

        return type;
    }

    /**
     * True when the device name parses to a type other than None, with the global filter applied.
     */
    public static boolean isSupportedDevice(BluetoothDevice device) {
        return getDeviceTypeOf(device) != ConnectionType.None;
    }

    public static ConnectionType getDeviceTypeOf(
            BluetoothDevice device) {
        // A null device gives None without parsing.
        return device != null ? parseDeviceType(device.getName(), true, null)
                : ConnectionType.None;
    }

    public static boolean isSupportedName(String deviceName) {
        return parseDeviceType(deviceName, true, null) != ConnectionType.None;
    }

    /**
     * Returns null for a missing adapter, an empty address, or when the adapter call throws, such
     * as for a malformed address; a thrown failure is logged.
     */
    public static BluetoothDevice getRemoteDevice(
            BluetoothAdapter btAdapter, String address) {

        BluetoothDevice device = null;
        try {
            if (null == btAdapter || TextUtils.isEmpty(address)) {
                device = null;
            } else {
                device = btAdapter.getRemoteDevice(address);
            }
        } catch (Throwable e) {
            log.logErrorFormat("BluetoothUtils.getRemoteDevice(.., %s) failed for %s",
                    address, e.toString());
            device = null;
        }

        return device;
    }

    /**
     * The same lookup on the system default adapter, returning null when there is none.
     */
    public static BluetoothDevice getRemoteDeviceDefault(String address) {

        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = null;

            if (null == btAdapter || TextUtils.isEmpty(address)) {
                device = null;
            } else {
                device = getRemoteDevice(btAdapter, address);
            }

            return device;

        } catch (Throwable e) {
            log.logErrorFormat("BluetoothUtils.getRemoteDevice(%s) failed for %s",
                    address, e.toString());
        }

        return null;
    }

    public static String getDeviceNameByAddress(String address) {

        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * Returns "" when the device cannot be resolved or the call throws; otherwise returns whatever
     * getName returns.
     */
    public static String getDeviceName(BluetoothAdapter btAdapter,
            String address) {

        try {
            BluetoothDevice device = getRemoteDevice(btAdapter, address);
            return device != null ? device.getName() : "";

        } catch (Throwable ex) {
            // ignore
        }

        return "";
    }

    public static int getBondStateByAddress(String address) {

        return getBondState(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * Unresolvable devices and failures both report BOND_NONE, so callers cannot tell a missing
     * device from an unbonded one.
     */
    public static int getBondState(BluetoothAdapter btAdapter,
            String address) {

        try {
            BluetoothDevice device = getRemoteDevice(btAdapter, address);
            return device != null
                    ? device.getBondState()
                    : BluetoothDevice.BOND_NONE;

        } catch (Throwable ex) {
            // ignore
        }

        return BluetoothDevice.BOND_NONE;
    }

    /**
     * The address is uppercased for consistent comparison; the result is null for a null device or
     * on any failure.
     */
    public static String getDeviceAddress(BluetoothDevice device) {
        String address = null;
        if (device == null) {

            return null;
        }
        try {
            address = StringUtils.toUpperCaseSafe(device.getAddress());
        } catch (Throwable ex) {
            ex.printStackTrace();
            address = null;
        }
        return address;
    }

    /**
     * Falls back to a new empty set when there is no adapter or the call throws.
     */
    public static Set<BluetoothDevice> getPairedDevices() {

        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (null != btAdapter) {
                return btAdapter.getBondedDevices();
            }

        } catch (Throwable e) {
            log.logErrorFormat("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }

        return new HashSet<>();
    }

    /**
     * Applies two filters. A bonded device must first pass isSupportedDevice, which uses the
     * global deviceFilter and serial parsing, and then the filter built from filterString and
     * level. Each kept device becomes a PrinterAddress with its uppercased address and the kind
     * parsed again from its name, and the list is sorted by shown name ignoring case.
     */
    public static List<PrinterAddress> findDevices(String filterString, int level) {

        InsertionSortList<PrinterAddress> availableDevices = new InsertionSortList<>();

        Set<BluetoothDevice> pairedDevices = getPairedDevices();
        HashSet<BluetoothDevice> bluetoothDevices = new HashSet<>();
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                if (isSupportedDevice(device)) {
                    bluetoothDevices.add(device);
                }
            }
        }

        // When nothing supported is bonded, the empty list is returned without building the
        // per-call filter.
        if (bluetoothDevices.isEmpty()) {
            return availableDevices;
        } else {

            PrinterAddress info = null;

            DeviceFilter filter = new DeviceFilter(filterString, level);

            for (BluetoothDevice device : bluetoothDevices) {
                String name = device.getName();
                if (filter.accepts(name)) {
                    info = new PrinterAddress(name, getDeviceAddress(device),
                            getDeviceKindByName(name));
                    availableDevices.add(info);
                }
            }

            Comparator<PrinterAddress> infoComparator = new DeviceNameComparator();
            availableDevices.binaryInsertionSort(infoComparator);
        }

        return availableDevices;

    }

    /**
     * SPP and LSPP both map to AddressType.SPP; None and any other type give null.
     */
    public static AddressType getDeviceKindByName(String name) {

        AddressType kind = null;

        switch (parseDeviceType(name, true, null)) {
        case SPP:
        case LSPP:
            kind = AddressType.SPP;
            break;
        case BLE:
            kind = AddressType.BLE;
            break;
        case Dual:
            kind = AddressType.DUAL;
            break;
        default:
            kind = null;
            break;
        }

        return kind;
    }

    /**
     * Uses the type reported by the Android Bluetooth stack rather than the name. Unknown types
     * fall back to SPP, and only a null device gives null.
     */
    public static AddressType toDeviceKind(BluetoothDevice device) {
        if (device == null) {
            return null;
        }

        int type = device.getType();
        switch (type) {
        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
            return AddressType.SPP;
        case BluetoothDevice.DEVICE_TYPE_DUAL:
            return AddressType.DUAL;
        case BluetoothDevice.DEVICE_TYPE_LE:
            return AddressType.BLE;
        default:
            break;
        }
        return AddressType.SPP;
    }


    /**
     * Does nothing when no adapter exists or no discovery is running; failures are printed and
     * swallowed.
     */
    public static void cancelDiscovery() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (null == btAdapter) {
                return;
            }
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the input stream, the output stream and then the socket, each in its own try so that
     * one failure does not skip the later closes. A null socket is ignored.
     */
    public static void closeSocket(BluetoothSocket socket) {

        if (null != socket) {
            InputStream istrm = null;
            OutputStream ostrm = null;

            try {
                istrm = socket.getInputStream();
                istrm.close();
            } catch (Throwable e) {
                // ignore
            }

            try {
                ostrm = socket.getOutputStream();
                ostrm.close();
            } catch (Throwable e) {
                // ignore
            }

            try {
                socket.close();
            } catch (Throwable e) {
                // ignore
            }

        }
    }

    /**
     * Calls device.createBond() through reflection.
     */
    public static boolean createBondCompat(BluetoothDevice device) {

        // Looks up the public createBond method on the device's runtime class and unboxes its
        // result. A null device, a missing method, a null result or a thrown exception all give
        // false.
        boolean success = false;

        try {
            Class<?> deviceCls = device.getClass();
            Method method = deviceCls.getMethod("createBond");
            Object values = method.invoke(device);
            success = (boolean) values;

        } catch (Throwable e) {
            // ignore
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Calls device.setPin(byte[]) through reflection.
     */
    public static boolean setPinBytes(BluetoothDevice device, byte[] value) {

        // Follows the same pattern for setPin(byte[]), so any failure gives false.
        boolean success = false;

        try {
            Class<?> deviceCls = device.getClass();
            Method method = deviceCls.getMethod("setPin", byte[].class);
            Object values = method.invoke(device, value);
            success = (boolean) values;

        } catch (Throwable e) {
            // ignore
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Encodes the PIN as UTF-8 bytes before setting it, so "0000" becomes four bytes; a null value
     * fails and gives false.
     */
    public static boolean setPinString(BluetoothDevice device, String value) {

        boolean success = false;

        try {
            byte[] bytes = value.getBytes("UTF-8");
            success = setPinBytes(device, bytes);

        } catch (Throwable e) {
            // ignore
            success = false;
        }
        return success;
    }

    /**
     * Returns the text before the last '-', or the name unchanged when it has no '-' or the '-' is
     * the first character. "ABC-D12" gives "ABC", "-X" stays "-X", and null or empty names come
     * back as given.
     */
    public static String stripModelSuffix(String name) {

        if (TextUtils.isEmpty(name)) {
            return name;
        }

        int dashIndex = name.lastIndexOf('-');
        return dashIndex > 0 ? name.substring(0, dashIndex) : name;
    }

    /**
     * Passes only names that parse to a known type under the global filter and also pass a new
     * filter built from deviceFilterString at level 2, which accepts -D and -O serial names
     * regardless of its rule lists.
     */
    public static boolean isAllowedDevice(String deviceName, String deviceFilterString) {
        ConnectionType type = getDeviceType(deviceName);
        if (type == ConnectionType.None) {
            return false;
        }

        DeviceFilter filter = new DeviceFilter(deviceFilterString);
        return filter.accepts(deviceName);
    }
}
