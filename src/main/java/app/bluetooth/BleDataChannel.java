/*
 * Drives one BLE data link as an event-driven state machine. connect() queues a GATT connection.
 * Each GATT callback is reposted as a task that feeds an event number into processEvent for the
 * current state. A link walks through connecting, service discovery with characteristic selection,
 * notification descriptor writes and MTU negotiation before a StreamPacketReader is attached and
 * writes are accepted. write() splits a buffer into chunkSize slices sent one at a time with paced
 * delays, and holds at most one more buffer in reserve. device, gatt and channel are shared across
 * threads under the object's lock, and each callback is checked against the current gatt.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.util.AppContext;
import app.util.Countable;
import app.util.HexInt;
import app.util.HexUtils;
import app.util.DzLogger;
import app.util.StateMachine;
import app.util.StringUtils;

import printer.protocol.PrinterConnection;
import printer.protocol.StreamPacketReader;

import o4.DeviceConfig;
import app.printer2.DeviceHolder;
import app.ui2.HandlerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("MissingPermission")
public abstract class BleDataChannel extends StateMachine implements PrinterConnection, PrinterConnection.ReadyListener, PrinterConnection.ProgressListener {
    // MTU sizes tried in order
    public static int[] mtuSizes = {183, 153, 123, 63, 23};

    /**
     * Standard Client Characteristic Configuration descriptor UUID; handleDescriptorEvent queues
     * these descriptors ahead of all others.
     */
    public static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public final Context context;

    public BluetoothDevice device;
    public BluetoothGatt gatt;

    /**
     * Largest slice sent per writeCharacteristic call; GattAssignTask resets it to 20 for every
     * new link, and the pacing delays in processEvent scale with it.
     */
    public int chunkSize = 20;
    /**
     * Characteristic that outgoing slices are written to with WRITE_TYPE_NO_RESPONSE; chosen by
     * selectCharacteristics and cleared by disconnect().
     */
    public BluetoothGattCharacteristic dataCharacteristic;
    /**
     * Every notifying characteristic found by selectCharacteristics, with the data characteristic
     * first when it notifies; their descriptors are the ones handleDescriptorEvent writes.
     */
    public List<BluetoothGattCharacteristic> characteristics;
    /**
     * Consumed from the front, one descriptor per write; handleDescriptorEvent sets it to null on
     * event 2130706674.
     */
    public List<BluetoothGattDescriptor> descriptors; // 数据通道的描述符

    /**
     * Created with the current listener on event 2130706673 in state 536870912 and cleared on
     * 2130706674 there, both under the lock.
     */
    public StreamPacketReader channel;
    /** Set by setListener; each new channel takes it. */
    public Countable listener;

    /**
     * Single reserve slot for a write() made while another is in progress; handleWriteChunkEvent
     * moves it into writeBuffer once the current buffer is fully sent, and a further write() while
     * it is full is refused.
     */
    public byte[] pendingData;
    public int pendingOffset, pendingLength;

    /**
     * Buffer being sent, kept by reference; writeOffset is the next byte to send and
     * writeRemaining the bytes still to go. A non-null writeBuffer is what makes write() queue
     * instead of start.
     */
    public byte[] writeBuffer;
    public int writeOffset, writeRemaining;

    /**
     * Returns a service's characteristics, or null to skip the service. Skipped are UUIDs in the
     * 0000xxxx-0000-1000-8000-00805F9B34FB form, ones whose segment from 4 to 8 is FFC0, short ids
     * that compare as strings between 1800 and 2AFF or equal FFC0, and services with no
     * characteristics. For example 0000180A-0000-1000-8000-00805F9B34FB fails the first test,
     * while a UUID that does not end in that base passes on to the later checks.
     */
    public static List<BluetoothGattCharacteristic> filterCharacteristics(BluetoothGattService service) {
        // Upper-casing first makes every later comparison case-insensitive.
        String id = StringUtils.toUpperCaseSafe(service.getUuid().toString());
        if (id.startsWith("0000") && id.endsWith("-0000-1000-8000-00805F9B34FB")) {
            return null; // ignore standard profiles
        }
        String partId = StringUtils.extractSegment(id, 4, 8);
        if ("FFC0".equals(partId)) {
            return null;
        }
        if (id.length() <= 4) {
            if (id.compareTo("1800") >= 0 && id.compareTo("2AFF") <= 0) {
                return null; // ignore standard profiles
            }
            if ("FFC0".equals(id)) {
                return null;
            }
        }

        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        if (characteristics != null && characteristics.size() > 0) {
            return characteristics;
        }
        return null;
    }

    public static final DzLogger log = DzLogger.getLogger("Printer.DataChannelBLE");

    /**
     * Falls back to the application context when none is given, and starts in state 16777216, the
     * state that the failure paths, GattAssignTask and CloseDoneTask also return to.
     */
    public BleDataChannel(Context context) {
        super("SampleKit.DataChannelBLE");
        this.context = context == null ? AppContext.getContext() : context; // 避免传入null

        changeState(16777216);
    }

    /**
     * disconnect() nulls gatt before closing it, and GattAssignTask sets it only after connectGatt
     * returns. So callbacks from a closed link, and ones arriving before assignment, fail this
     * check and are dropped.
     */
    public final boolean isCurrentGatt(BluetoothGatt gatt) {
        synchronized (this) {
            return gatt == this.gatt;
        }
    }

    /**
     * Drops callbacks that are not from the current gatt and posts each remaining one through
     * postRunnable as a task instead of acting in the callback. Each task checks isCurrentGatt
     * again, because the link can change while the task waits.
     */
    public final class GattCallback extends BluetoothGattCallback {
        // outer channel, used by the posted tasks
        final BleDataChannel channel = BleDataChannel.this;

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (isCurrentGatt(gatt)) {
                if (log.isDebugEnabled()) {
                    log.logDebug("MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")");
                }
                postRunnable(new ConnectionStateTask(this, gatt, status, newState));
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            if (isCurrentGatt(gatt)) {
                if (log.isDebugEnabled()) {
                    log.logDebug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")");
                }
                postRunnable(new ServicesDiscoveredTask(this, gatt, status));
            }
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (isCurrentGatt(gatt)) {
                if (log.isDebugEnabled()) {
                    log.logDebug("MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")");
                }
                postRunnable(new DescriptorWriteTask(this, gatt, status));
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (isCurrentGatt(gatt)) {
                if (log.isVerboseEnabled()) {
                    log.logVerbose("MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")");
                }
                postRunnable(new CharacteristicWriteTask(this, gatt, status));
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (isCurrentGatt(gatt)) {
                // The value is read here in the callback, and null or empty notifications are
                // dropped before any task is posted.
                final byte[] value = characteristic.getValue();
                if (value != null && value.length > 0) {
                    if (log.isVerboseEnabled()) {
                        log.logVerbose("MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + value.length + ")");
                    }
                    postRunnable(new CharacteristicChangedTask(this, gatt, value));
                }
            }
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            if (isCurrentGatt(gatt)) {
                if (log.isDebugEnabled()) {
                    log.logDebug("MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")");
                }
                postRunnable(new RssiTask(this, gatt, status, rssi));
            }
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (isCurrentGatt(gatt)) {
                postRunnable(new MtuTask(this, gatt, status, mtu));
            }
        }
    }

    /**
     * Returns true only when a connection attempt was queued, not when the link is up. It returns
     * false for an empty address, no BLE support, a null device, or any exception from the
     * adapter, such as an address getRemoteDevice rejects.
     */
    public final boolean connect(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if (!AppContext.hasBluetoothLe()) {
            return false;
        }
        ensureHandler();
        disconnect(); // 先断开已有连接

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device == null) {
                return false;
            }
            changeState(269484032); // first change state to connecting, please don't assign device here.
            // ConnectTask calls connectGatt on the HandlerProvider handler and later posts
            // GattAssignTask, which stores device and gatt.
            HandlerProvider.getHandler().post(new ConnectTask(this, device));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Picks the data characteristic and enables notifications in two passes; firstPartIsRight true
     * uses every service, false only the characteristics filterCharacteristics keeps. The first
     * pass wants one characteristic with both NOTIFY and WRITE_NO_RESPONSE. The second takes a
     * service's first WRITE_NO_RESPONSE characteristic once notification is enabled on some NOTIFY
     * characteristic of that same service. Both passes are skipped when dataCharacteristic is
     * already set, so it must be null on entry; disconnect() clears it.
     */
    public final boolean selectCharacteristics(List<BluetoothGattService> services, boolean firstPartIsRight) {
        if (services == null || services.size() <= 0 || gatt == null) {
            return false;
        }

        // find out selected characteristic
        for (BluetoothGattService service : services) {
            if (dataCharacteristic != null) {
                break;
            }
            List<BluetoothGattCharacteristic> characteristics = firstPartIsRight ? service.getCharacteristics() : filterCharacteristics(service);
            if (characteristics == null) {
                continue;
            }
            // find out PROPERTY_NOTIFY and PROPERTY_WRITE_NO_RESPONSE at the same characteristic
            for (BluetoothGattCharacteristic item : characteristics) {
                if ((item.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        || (item.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    continue;
                }
                try {
                    // A candidate counts only once setCharacteristicNotification succeeds; an
                    // exception is printed and the search goes on to the next candidate.
                    if (gatt.setCharacteristicNotification(item, true)) {
                        dataCharacteristic = item;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // find out selected characteristic
        for (BluetoothGattService service : services) {
            if (dataCharacteristic != null) {
                break;
            }
            List<BluetoothGattCharacteristic> characteristics = firstPartIsRight ? service.getCharacteristics() : filterCharacteristics(service);
            if (characteristics == null) {
                continue;
            }
            // find out PROPERTY_NOTIFY and PROPERTY_WRITE_NO_RESPONSE separately
            BluetoothGattCharacteristic selectedCharacteristic = null;
            for (int i = 0; i < characteristics.size(); i++) {
                BluetoothGattCharacteristic item = characteristics.get(i);
                int property = item.getProperties();
                if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    selectedCharacteristic = item;
                    break;
                }
            }
            if (selectedCharacteristic != null) {
                // The characteristic whose notification is enabled here may differ from the one
                // written to; the loop stops at the first one the stack accepts.
                for (int i = 0, size = characteristics.size(); i < size; i++) {
                    BluetoothGattCharacteristic item = characteristics.get(i);
                    if ((item.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        continue; // ignore none-Notify characteristic
                    }
                    try {
                        if (gatt.setCharacteristicNotification(item, true)) {
                            dataCharacteristic = selectedCharacteristic;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (dataCharacteristic == null) {
            return false;
        }
        // Rebuilt for descriptor setup: the data characteristic first if it notifies, then every
        // other NOTIFY characteristic in the same service set. Example: data characteristic D
        // notifies and one other characteristic N notifies, giving [D, N].
        characteristics = new ArrayList<BluetoothGattCharacteristic>();
        if ((dataCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristics.add(dataCharacteristic);
        }
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> cs = firstPartIsRight ? service.getCharacteristics() : filterCharacteristics(service);
            if (cs != null) {
                for (BluetoothGattCharacteristic characteristic : cs) {
                    if (characteristic == dataCharacteristic) {
                        continue;
                    }
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        characteristics.add(characteristic);
                    }
                }
            }
        }
        // An empty list gives false, which lets handleServiceEvent retry with the unfiltered
        // services.
        return !characteristics.isEmpty();
    }

    @Override
    public final int processEvent(int state, int event, int param, Object obj) {
        switch (state) {
            case 16777216:
                // disconnect() here does nothing when gatt is already null, as it is after
                // CloseDoneTask. When a failure path lands here, it closes the live link.
                if (event == 2130706673) {
                    disconnect();
                }
                return 0;

            case 268435456:
                switch (event) {
                    case 2130706673:
                        setConnectionState(DeviceHolder.ConnectionState.Connecting);
                        scheduleTick(10000L); // 10 seconds
                        break;
                    case 2130706674:
                        cancelTick();
                        break;
                    // Event 2130706678 gives up and returns to 16777216.
                    case 2130706678:
                        changeState(16777216);
                        return 1;
                    default:
                        break;
                }
                return 0;

            case 269484032:
                return handleConnectEvent(event, param);

            case 270532608:
                return handleServiceEvent(event, param);

            case 271581184:
                return handleDescriptorEvent(event);

            case 272629760:
                return handleMtuEvent(event, param);

            case 536870912:
                return handleDataEvent(event, obj);

            // Event 513 from write() starts slice writing in 538968320, and 514 from
            // setRssiPolling(true) starts RSSI polling in 537920512. 514 with false is accepted
            // but changes nothing here.
            case 537919488:
                if (event != 513) {
                    if (event != 514) {
                        return 0;
                    }
                    if (param != 0) {
                        changeState(537920512);
                    }
                    return 1;
                }
                changeState(538968320);
                return 1;

            case 537920512:
                return handleRssiEvent(event, param, obj);

            case 538968064:
                switch (event) {
                    case 257:
                        // report write result
                        if (writeBuffer != null && param != 0) {
                            finishWrite(false);
                        }
                        return 1;

                    case 2130706673: {
                        // The byte after writeOffset is logged only when at least two bytes
                        // remain.
                        if (log.isDebugEnabled()) {
                            log.logDebug("mBluetoothGatt.writeCharacteristic() start "
                                    + writeRemaining + (writeRemaining >= 2 ? (", command " + HexInt.byteToHex(writeBuffer[writeOffset + 1])) : ""));
                        }
                        // The limit grows with the data, 3 ms per remaining byte plus 3000 ms; for
                        // example 1000 bytes give 6000 ms.
                        scheduleTick(writeRemaining * 3 + 3000);
                        break;
                    }

                    case 2130706674: {
                        if (log.isDebugEnabled()) {
                            log.logDebug("mBluetoothGatt.writeCharacteristic() finished.");
                        }
                        // Both the current and the queued buffer are dropped here, so a pending
                        // write() does not survive this event.
                        pendingData = null;
                        writeBuffer = null;
                        cancelTick();
                        break;
                    }

                    case 2130706678:
                        finishWrite(false);
                        return 1;

                    default:
                        break;
                }
                return 0;

            case 538968320:
                return handleWriteChunkEvent(event);

            // Waiting after a slice was handed to the stack. A CharacteristicWriteTask status of 0
            // sets a 4 ms delay, or 15 ms when chunkSize exceeds 20; a nonzero status is ignored
            // in this state. Event 2130706675 returns to 538968320 for the next slice. The longer
            // delay set on 2130706673 is chunkSize*3+2000 ms, so 2060 ms for 20-byte slices.
            case 538968576:
                if (event != 257) {
                    switch (event) {
                        case 2130706673:
                            scheduleDelay(chunkSize * 3 + 2000);
                            break;
                        case 2130706674:
                            cancelDelay();
                            break;
                        case 2130706675:
                            changeState(538968320);
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                if (writeBuffer != null && param == 0) {
                    scheduleDelay(chunkSize <= 20 ? 4L : 15L);
                }
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Clears writeBuffer before notifyWriteResult runs and then moves to 537919744; pendingData is
     * not touched here.
     */
    public final void finishWrite(boolean success) {
        writeBuffer = null;
        if (success) {
            log.logInfo("DataChannelBLE.writeFinished() success.");
        } else {
            log.logWarn("DataChannelBLE.writeFinished() failed.");
        }
        notifyWriteResult(success);
        changeState(537919744);
    }

    // Writes ENABLE_NOTIFICATION_VALUE to the collected descriptors one by one.
    public final int handleDescriptorEvent(int event) {
        switch (event) {
            case 2130706673: {
                // Queue order puts every client-config descriptor ahead of all other descriptors.
                // Example: A with config a and extra a2, plus B with config b, gives [a, b, a2].
                // Removing the config descriptor from total keeps it from being written twice.
                List<BluetoothGattDescriptor> total = new ArrayList<BluetoothGattDescriptor>();
                this.descriptors = new ArrayList<BluetoothGattDescriptor>();
                for (BluetoothGattCharacteristic characteristic : this.characteristics) {
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
                    if (descriptor != null) {
                        this.descriptors.add(descriptor);
                        total.addAll(descriptors);
                        total.remove(descriptor);
                    } else {
                        total.addAll(descriptors);
                    }
                }
                this.descriptors.addAll(total); // 有ClientConfig的放在前面，同时添加所有的Descriptor
                scheduleDelay(3000L); // 3 seconds
                scheduleRetry(10L); // 10 milliseconds
                return 0;
            }
            case 2130706674:
                descriptors = null;
                cancelDelay();
                cancelRetry();
                return 0;
            case 2130706675:
                changeState(16777216);
                return 1;
            // Event 3 from DescriptorWriteTask and event 2130706676 both take the next descriptor,
            // and the write status is not checked. Each descriptor is removed before it is
            // written, so a failed one is skipped rather than retried.
            case 3:
            case 2130706676:
                if (descriptors == null || descriptors.isEmpty()) {
                    // Once the queue is empty, API 21 and later go on to MTU negotiation, because
                    // requestMtu exists only from API 21; older versions skip that step.
                    changeState(Build.VERSION.SDK_INT >= 21 ? 272629760 : 537919744);
                } else {
                    BluetoothGattDescriptor item = descriptors.get(0);
                    descriptors.remove(0);

                    boolean success = false;
                    try {
                        if (item.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            if (gatt.writeDescriptor(item)) {
                                success = true;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // A started write waits up to 3000 ms for its DescriptorWriteTask; a refused
                    // one moves on after 10 ms.
                    if (success) {
                        scheduleDelay(3000L);
                    } else {
                        scheduleRetry(10L);
                    }
                }
                return 1;
            default:
                return 0;
        }
    }

    public final int handleMtuEvent(int event, int param) {
        switch (event) {
            case 2130706673:
                // stateFlags is the index into mtuSizes while in this state. It starts at length-2
                // (size 63) below API 23 or for the one manufacturer named here, and at 0 (size
                // 183) otherwise.
                stateFlags = (Build.VERSION.SDK_INT < 23 || StringUtils.equalsIgnoreCaseNullSafe(Build.MANUFACTURER, "LeMobile"))
                        ? mtuSizes.length - 2 : 0;
                scheduleRetry(1L);
                return 0;
            case 2130706674:
                cancelDelay();
                cancelRetry();
                return 0;
            case 2130706676: {
                boolean success = false;
                try {
                    if (gatt.requestMtu(mtuSizes[stateFlags])) {
                        success = true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // A refused request skips negotiation entirely instead of trying a smaller size.
                if (success) {
                    scheduleDelay(3000L); // means MTU negotiation is on going.
                } else {
                    changeState(537919744);
                }
                return 1;
            }
            case 4:
            case 2130706675:
                // The order of the tests matters. A successful event 4 leaves stateFlags alone,
                // while a failed one or 2130706675 advances it. From index 0 the tries are 183,
                // 153, 123, 63 and 23; when the index reaches 5 the state moves on.
                if (event == 4 && param == BluetoothGatt.GATT_SUCCESS || ++stateFlags >= mtuSizes.length) {
                    changeState(537919744);
                } else {
                    scheduleRetry(1L); // retry with the next size
                }
                return 1;
            default:
                return 0;
        }
    }

    /**
     * On event 2 from ServicesDiscoveredTask with GATT_SUCCESS, it tries characteristics from the
     * filtered services, then from all services, and moves to descriptor setup. A failed status,
     * no usable characteristic or an exception returns to 16777216.
     */
    public final int handleServiceEvent(int event, int status) {
        switch (event) {
            case 2130706673:
                setConnectionState(DeviceHolder.ConnectionState.Connected2);
                scheduleDelay(10000L); // 10 seconds
                break;
            case 2130706674:
                cancelDelay();
                break;
            case 2:
                try {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (selectCharacteristics(gatt.getServices(), false) || selectCharacteristics(gatt.getServices(), true)) {
                            changeState(271581184);
                            return 1;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                changeState(16777216);
                return 1;
            case 2130706675:
                changeState(16777216);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Event 1 carries the new profile state from ConnectionStateTask, and only STATE_CONNECTED
     * acts here. High connection priority is requested on API 21 and later, with failures ignored,
     * then service discovery starts; if discovery is refused, the state returns to 16777216. Other
     * states return 1 unchanged, since ConnectionStateTask handles disconnects itself.
     */
    public final int handleConnectEvent(int event, int param) {
        switch (event) {
            case 2130706673:
                scheduleDelay(10000L); // 10 seconds
                break;
            case 2130706674:
                cancelDelay();
                break;
            case 1:
                if (param == BluetoothProfile.STATE_CONNECTED) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (gatt.discoverServices()) {
                            changeState(270532608);
                            return 1;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    changeState(16777216);
                }
                return 1;
            // Event 2130706675 abandons the attempt and returns to 16777216.
            case 2130706675:
                changeState(16777216);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Polls signal strength. A refused readRemoteRssi waits 3000 ms. Event 5 from RssiTask reports
     * the reading through onRssiRead only with GATT_SUCCESS, then waits 300 ms.
     * setRssiPolling(false) sends 514 with 0, which returns to 537919744.
     */
    public final int handleRssiEvent(int event, int param, Object obj) {
        switch (event) {
            case 2130706673:
                scheduleDelay(10L);
                break;
            case 2130706674:
                cancelDelay();
                break;
            case 2130706675: {
                boolean success = false;
                try {
                    if (gatt.readRemoteRssi()) {
                        success = true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (!success) {
                    scheduleDelay(3000L);
                }
                return 1;
            }
            case 5:
                if (param == BluetoothGatt.GATT_SUCCESS && obj instanceof Integer) {
                    int rssi = (Integer) obj;
                    // Readings of 0 or above are dropped.
                    if (rssi < 0) {
                        onRssiRead(rssi);
                    }
                }
                scheduleDelay(300L);
                return 1;
            case 514:
                if (param == 0) {
                    changeState(537919744);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * On 2130706675, sends the next slice of up to chunkSize bytes from writeOffset and moves to
     * 538968576. When nothing remains, it swaps in pendingData, or ends the write as successful if
     * there is none. Example: 50 bytes with chunkSize 20 go out as 20, 20 and 10, and the next
     * pass finds writeRemaining 0.
     */
    public final int handleWriteChunkEvent(int event) {
        switch (event) {
            case 2130706673:
                scheduleDelay(0L); // 无延时
                break;
            case 2130706674:
                cancelDelay();
                break;
            case 2130706675:
                if (writeRemaining <= 0) {
                    if (pendingData != null) {
                        writeBuffer = pendingData;
                        writeOffset = pendingOffset;
                        writeRemaining = pendingLength;
                        pendingData = null; // clear pending data here
                        if (log.isInfoEnabled()) {
                            log.logInfo("DataChannelBLE.write(" + writeRemaining + ") for pending data");
                        }
                        scheduleDelay(1L); // 1 millisecond
                    } else {
                        finishWrite(true);
                    }
                } else {
                    boolean success = false;
                    try {
                        int count = Math.min(writeRemaining, chunkSize);
                        final byte[] prevBuffer = writeBuffer;
                        int begin = writeOffset;
                        int end = begin + count;
                        byte[] data = null;
                        // The slice is cut off at the buffer's end; if these bounds do not hold,
                        // data stays null.
                        if (prevBuffer != null && begin >= 0 && end >= 0 && begin < end && begin < prevBuffer.length) {
                            if (end > prevBuffer.length) {
                                end = prevBuffer.length;
                            }
                            data = new byte[end - begin];
                            HexUtils.copyRange(data, 0, prevBuffer, begin, end);
                        }
                        if (log.isDebugEnabled()) {
                            log.logDebug("mBluetoothGatt.writeCharacteristic() count = " + count);
                        }
                        dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // Offsets advance only after the stack accepts the slice, so a refused
                        // slice fails the whole write without counting as sent.
                        if (dataCharacteristic.setValue(data) && gatt.writeCharacteristic(dataCharacteristic)) {
                            success = true;
                            writeOffset += count;
                            writeRemaining -= count;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (success) {
                        changeState(538968576);
                    } else {
                        finishWrite(false);
                    }
                }
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Event 258 from CharacteristicChangedTask passes notification bytes to the reader.
     */
    public final int handleDataEvent(int event, Object obj) {
        switch (event) {
            case 258:
                channel.feedBytes((byte[]) obj);
                return 1;
            case 2130706673:
                synchronized (this) {
                    // Channel non-null marks the link ready for write() and setRssiPolling().
                    channel = new ChannelAdapter(this);
                    channel.setHandler(listener);
                }
                setConnectionState(DeviceHolder.ConnectionState.Connected);
                break;
            case 2130706674:
                synchronized (this) {
                    channel = null;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * write() and setRssiPolling() refuse work while this is false.
     */
    public final boolean isChannelReady() {
        synchronized (this) {
            return channel != null;
        }
    }

    @Override
    public final boolean setRssiPolling(boolean reading) {
        if (isChannelReady()) {
            return handleStateEvent(514, reading ? 1 : 0, null) != 0;
        } else {
            return false;
        }
    }

    @Override
    public final void disconnect() {
        final BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            synchronized (this) {
                this.device = null;
                this.gatt = null;
                this.dataCharacteristic = null;
                this.characteristics = null;
            }

            // close the gatt on the handler thread
            HandlerProvider.getHandler().post(new CloseGattTask(this, gatt));
        }
    }

    @Override
    public final boolean configure(DeviceConfig.Options options) {
        return (options.flags & 1) != 0;
    }

    @Override
    public final String getName() {
        synchronized (this) {
            return BluetoothUtils.getDeviceAddress(device);
        }
    }

    @Override
    public final boolean write(byte[] buffer, int offset, int count) {
        if (buffer == null || count <= 0 || count + 0 > buffer.length) {
            return false;
        }
        if (!isChannelReady()) {
            return false;
        }

        if (writeBuffer != null) {
            // 只有一个Pending缓冲区
            if (pendingData != null) {
                return false;
            }
            pendingData = buffer;
            pendingOffset = 0;
            pendingLength = count;
            if (log.isInfoEnabled()) {
                log.logInfo("DataChannelBLE.write(" + count + ") is pending successfully");
            }
            return true;
        }

        writeBuffer = buffer;
        writeOffset = 0;
        writeRemaining = count;
        // If the current state does not accept event 513, the buffer is released and false is
        // returned.
        if (handleStateEvent(513, 0, null) != 0) {
            if (log.isInfoEnabled()) {
                log.logInfo("DataChannelBLE.write(" + count + ") is submitted successfully");
            }
            return true;
        } else {
            writeBuffer = null;
            return false;
        }
    }

    /** Reports a signal strength read from the connected device. */
    public abstract void onRssiRead(int rssi);

    /** Reports the end of a write, true when all of it was sent. */
    public abstract void notifyWriteResult(boolean success);

    @Override
    public final void setListener(Countable handler) {
        StreamPacketReader reader;
        synchronized (this) {
            listener = handler;
            reader = channel;
        }
        if (reader != null) {
            reader.setHandler(handler);
        }
    }
}
