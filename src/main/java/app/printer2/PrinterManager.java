/*
 * Connects to one printer at a time and drives a print job over whichever link connectTo chose by
 * address type. Link callbacks (onTransportState, onReadData, setSocket) are posted to the handler
 * and dropped unless they come from the current transport, so a closed link cannot change the
 * state. The two state machines call back into handleEvent and handleBondState, and a finished
 * bond starts the RFCOMM worker. print starts a separate thread that writes each page's commands;
 * over BLE each write waits on writeResults, which EVENT_WRITTEN fills. The job fields are shared
 * by that thread and the handler, and finishJob is the one place a job ends.
 */
package app.printer2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.barcode.BarcodeWriter;
import app.bluetooth.BleDataChannel;
import app.bluetooth.BluetoothUtils;
import app.usb.UsbMonitor;
import app.usb.UsbDataChannel;
import app.util.DzLogger;
import printer.core.PrinterEnv;
import printer.core.PrinterTypes;
import printer.protocol.BitmapPackage;
import printer.protocol.CommandBuffer;
import printer.protocol.Packet;
import printer.protocol.PrinterConfigFactory;
import printer.protocol.PrinterConnection;
import printer.protocol.PrinterSetup;

/**
 * The printer: connects to one printer over classic Bluetooth, BLE or USB, prints bitmaps on it
 * and reports to its listener on the main thread. Two state machines drive it: the main one
 * (idle, connecting, connected, printing) and the bonding one of classic Bluetooth.
 */
@SuppressLint("MissingPermission")
public final class PrinterManager implements ExtendedPrinter, PrinterEnv {

    public static final DzLogger LOG = DzLogger.getLogger("DzPrinter");

    // Main states.
    public static final int STATE_IDLE = 0x01000000;
    public static final int STATE_CONNECTING = 0x02000000;
    public static final int STATE_CONNECTED = 0x03000000;
    public static final int STATE_PRINTING = 0x03010000;

    // Bonding states.
    public static final int BOND_IDLE = 0x01000000;
    public static final int BOND_BONDING = 0x02000000;

    // Events: the result of the RFCOMM connect, the end of a BLE write, the app no longer shown.
    public static final int EVENT_SOCKET = 8388608;
    public static final int EVENT_WRITTEN = 10485760;
    public static final int EVENT_HIDDEN = 537001984;

    // The command that ends a page; the printer answers it with the page's status.
    public static final byte CMD_PAGE_END = 0x28;

    public static PrinterManager instance;

    /**
     * Lazily creates the single manager; synchronized so two threads calling at once cannot build
     * two.
     */
    public static synchronized PrinterManager getInstance() {
        if (instance == null) {
            instance = new PrinterManager();
        }
        return instance;
    }

    /**
     * Writes of currentDevice and workerThread are made while holding this.
     */
    public final Object lock = new Object();
    public final MessageHandler handler = new MessageHandler(this);
    public final MainStateMachine mainFsm = new MainStateMachine(this, "DzPrinter.Main");
    public final BondStateMachine bondFsm = new BondStateMachine(this, "DzPrinter.Bond");

    public Context context;
    public PrinterListener listener;
    /**
     * Starts as a no-op so notifyResult can call it without a null check until another callback is
     * set.
     */
    public EventCallback resultCallback = new NoOpListener();

    public PrinterAddress currentDevice;
    /**
     * Filled from the printer's name in connectTo and handed to every BitmapPackage the job
     * builds.
     */
    public BluetoothUtils.ConnectionOptions pendingConnect;
    /**
     * Replaced when the connected state handles 2130706673, cleared when the idle state does, and
     * preset by connectWithInfo.
     */
    public PrinterNfcInfo printerInfo;
    /**
     * Set before the RFCOMM worker starts; disconnect clears it.
     */
    public Thread workerThread;
    /**
     * The current link; callbacks compare their source with it, so a link that has been replaced
     * or closed is ignored.
     */
    public PrinterConnection transport;

    public AdapterStateReceiver adapterReceiver;
    public SppDiscoveryReceiver discoveryReceiver;
    public BleScanCallback leScanCallback;
    public UsbMonitor usbMonitor;
    public PowerManager.WakeLock wakeLock;

    // The print job under way.
    public List<Bitmap> jobPages;
    /**
     * Expected is pages times copies, so 3 pages at 2 copies expect 6 page-end answers; done
     * counts the answers with status 0.
     */
    public int jobPagesExpected, jobPagesDone;
    public volatile boolean jobCancelled;
    // Set once all of the job is written; the job ends when that and every page's answer are in.
    public boolean jobWritten;
    // Counts jobs, so that the end of a cancelled job's writing cannot touch the next job.
    public int jobSerial;
    /**
     * Hands each BLE write result from the handler to the print thread; print clears it so a
     * result left over from an earlier job cannot confirm a new write.
     */
    public final LinkedBlockingQueue<Boolean> writeResults = new LinkedBlockingQueue<>();

    /**
     * Both machines start in their idle state before any call can reach them.
     */
    public PrinterManager() {
        mainFsm.changeState(STATE_IDLE);
        bondFsm.changeState(BOND_IDLE);
    }

    /**
     * Runs the task through the manager's handler; connect callbacks, USB events and packet
     * handling all go through here.
     */
    public final boolean post(Runnable task) {
        return handler.post(task);
    }

    // ---- DeviceHolder ----

    /** Keeps the listener, watches the adapter and bonds, and looks for printers when the listener can take what is found. */
    @Override
    public boolean connect(Context ctx, PrinterListener printerListener) {
        if (ctx == null) {
            return false;
        }
        // Prefers the application context and falls back to ctx itself when that is null.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        listener = printerListener;
        // The receiver is registered only once, so repeated connect calls do not add duplicates.
        if (adapterReceiver == null) {
            adapterReceiver = new AdapterStateReceiver(this);
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            BarcodeWriter.registerReceiver(context, adapterReceiver, filter);
        }
        if (printerListener instanceof ExtendedPrinterListener) {
            startDiscovery();
        }
        return true;
    }

    @Override
    public boolean connectTo(PrinterAddress printerAddress) {
        if (printerAddress == null || context == null || TextUtils.isEmpty(printerAddress.macAddress)) {
            return false;
        }
        // Any earlier link and any scan are ended first, so only one printer is ever connecting or
        // connected.
        disconnect();
        stopDiscovery();
        synchronized (lock) {
            // A printer given without a name takes the name the adapter knows for its address.
            currentDevice = withResolvedName(printerAddress, false);
        }
        pendingConnect = new BluetoothUtils.ConnectionOptions();
        BluetoothUtils.resolveDeviceType(currentDevice.shownName, pendingConnect);
        // The state becomes connecting before the link starts, because openUsb and notifyStateOf
        // act only while it holds.
        mainFsm.changeState(STATE_CONNECTING);
        boolean started;
        // The address type is mapped to a case number; cases 1 and 4 pick BLE and USB, and every
        // other type uses RFCOMM.
        switch (EnumOrdinalMaps.ADDRESS_TYPE_MAP[printerAddress.addressType.ordinal()]) {
            case 1: // BLE
                ManagedConnection ble = new ManagedConnection(this, context);
                transport = ble;
                started = ble.connect(currentDevice.macAddress);
                break;
            case 4: // USB
                started = connectUsb(currentDevice);
                break;
            default: // SPP and dual-mode printers connect over RFCOMM
                started = connectSpp(currentDevice.macAddress);
                break;
        }
        // A link that could not even start returns the main machine to idle, and false goes to the
        // caller.
        if (!started) {
            mainFsm.changeState(STATE_IDLE);
        }
        return started;
    }

    /**
     * A bonded device opens RFCOMM at once; otherwise the bond machine goes to bonding and RFCOMM
     * waits until handleBondState sees the bond succeed. True means the attempt is under way, not
     * that it is connected.
     */
    public final boolean connectSpp(String macAddress) {
        BluetoothDevice device = BluetoothUtils.getRemoteDeviceDefault(macAddress);
        if (device == null) {
            return false;
        }
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            startRfcomm();
            return true;
        }
        bondFsm.changeState(BOND_BONDING);
        if (!BluetoothUtils.createBondCompat(device)) {
            bondFsm.changeState(BOND_IDLE);
            return false;
        }
        return true;
    }

    /**
     * The socket is opened off the handler; setSocket brings the result back as EVENT_SOCKET.
     */
    public final void startRfcomm() {
        Thread worker = new Thread(new RfcommConnectTask(this), "DzPrinter.Rfcomm");
        synchronized (lock) {
            workerThread = worker;
        }
        worker.start();
    }

    /**
     * The monitor is created once and reused; its callbacks post to the handler, and a detach
     * disconnects only when the detached device is the current USB link.
     */
    public final boolean connectUsb(PrinterAddress address) {
        if (usbMonitor == null) {
            usbMonitor = new UsbMonitor(context) {
                @Override
                public void onPermissionGranted(UsbDevice device) {
                    post(() -> openUsb(device));
                }

                @Override
                public void onDeviceDetached(UsbDevice device) {
                    post(() -> {
                        if (transport instanceof UsbDataChannel && ((UsbDataChannel) transport).device.equals(device)) {
                            disconnect();
                        }
                    });
                }
            };
        }
        // The default USB address means the first supported device; any other address is looked up
        // by name.
        UsbDevice device = address.macAddress.equals(PrinterAddress.DEFAULT_USB.macAddress)
                ? usbMonitor.findFirstSupported() : usbMonitor.findDevice(address.macAddress, true);
        // True only when a device was found and access was requested; the connection goes on in
        // openUsb once permission arrives.
        return device != null && usbMonitor.requestAccess(device);
    }

    /**
     * Permission can arrive after the connect was abandoned, so anything outside the connecting
     * state is ignored.
     */
    public final void openUsb(UsbDevice device) {
        if (mainFsm.state != STATE_CONNECTING) {
            return;
        }
        // No channel config means no device is opened, and the attempt fails back to idle.
        UsbDataChannel.ChannelConfig config = UsbDataChannel.findChannelConfig(device);
        UsbDeviceConnection connection = config == null ? null : UsbMonitor.openDevice(usbMonitor.usbManager, device);
        if (connection == null) {
            failConnect();
            return;
        }
        synchronized (lock) {
            // The address becomes the USB device's name, keeping the name already shown.
            currentDevice = new PrinterAddress(currentDevice.shownName, UsbMonitor.getDeviceName(device), AddressType.USB);
        }
        transport = new UsbConnection(this, device, connection, config);
        mainFsm.changeState(STATE_CONNECTED);
    }

    @Override
    public void disconnect() {
        // A running job is ended first as failed with Disconnected, so the listener hears of the
        // job before the link goes.
        if (mainFsm.state == STATE_PRINTING) {
            finishJob(CopyStatus.Failed, PrintStatus.Disconnected);
        }
        PrinterConnection link = transport;
        // The field is cleared before the link closes, so the link's own disconnect callbacks no
        // longer match transport and are dropped.
        transport = null;
        synchronized (lock) {
            workerThread = null;
        }
        if (link != null) {
            link.disconnect();
        }
        bondFsm.changeState(BOND_IDLE);
        mainFsm.changeState(STATE_IDLE);
    }

    @Override
    public boolean isConnecting() {
        return mainFsm.state == STATE_CONNECTING;
    }

    @Override
    public void release() {
        disconnect();
        stopDiscovery();
        if (adapterReceiver != null) {
            BarcodeWriter.unregisterReceiver(context, adapterReceiver);
            adapterReceiver = null;
        }
        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor = null;
        }
        listener = null;
    }

    @Override
    public PrinterNfcInfo getPrinterInfo() {
        return printerInfo;
    }

    @Override
    public boolean isPaired(PrinterAddress printerAddress) {
        // USB printers count as paired; a null address is not.
        if (PrinterAddress.isUsbAddress(printerAddress)) {
            return true;
        }
        return printerAddress != null
                && BluetoothUtils.getBondStateByAddress(printerAddress.macAddress) == BluetoothDevice.BOND_BONDED;
    }

    @Override
    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public ConnectionState getState() {
        // Idle and any unknown state read as Disconnected.
        switch (mainFsm.state) {
            case STATE_CONNECTING:
                return ConnectionState.Connecting;
            case STATE_CONNECTED:
                return ConnectionState.Connected;
            case STATE_PRINTING:
                return ConnectionState.Printing;
            default:
                return ConnectionState.Disconnected;
        }
    }

    /** Sends each page's command stream to the printer on a worker thread; false if no printer is ready. */
    @Override
    public boolean print(BitmapListProvider bitmapListProvider, Bundle bundle) {
        // The link is read once, so the print thread keeps writing to the same link, and the end
        // of the job can tell if transport changed meanwhile.
        final PrinterConnection link = transport;
        if (bitmapListProvider == null || link == null || mainFsm.state != STATE_CONNECTED) {
            return false;
        }
        final List<Bitmap> pages = bitmapListProvider.getBitmaps();
        if (pages == null || pages.isEmpty()) {
            return false;
        }
        final Bundle options = bundle == null ? new Bundle() : bundle;
        // Copies below 1 or missing become 1; with 2 pages and PRINT_COPIES 3 the job expects 6
        // answers.
        int copies = Math.max(1, options.getInt("PRINT_COPIES", 1));
        jobPages = pages;
        jobPagesExpected = pages.size() * copies;
        jobPagesDone = 0;
        jobCancelled = false;
        jobWritten = false;
        writeResults.clear();
        // Each job gets a new serial, which posted results from an older job's thread are checked
        // against.
        final int serial = ++jobSerial;
        // The state is set before the thread starts, so cancel and processPacket already see a
        // job.
        mainFsm.changeState(STATE_PRINTING);
        new Thread(() -> writeJob(link, pages, options, copies, serial), "DzPrinter.Print").start();
        return true;
    }

    /**
     * Runs on the print thread: setup commands first, then every page of every copy in order, each
     * page rendered into a new BitmapPackage. It stops at the first cancel, render failure or
     * failed write.
     */
    public final void writeJob(PrinterConnection link, List<Bitmap> pages, Bundle options, int copies, int serial) {
        // The start is reported on the handler, and only if this job is still the one printing.
        post(() -> {
            if (mainFsm.state == STATE_PRINTING && serial == jobSerial) {
                notifyCopy(CopyStatus.StartCopy, null);
            }
        });
        PrinterTypes.JobInfo job = new PrinterTypes.JobInfo();
        job.name = currentDevice.shownName;
        job.model = currentDevice.shownName;
        ExtendedPrinter.PrinterParam param = PrinterConfigFactory.buildConfig(job);
        boolean ok = writeChain(link, new PrinterSetup(this, options).getCommands());
        for (int copy = 0; ok && copy < copies; copy++) {
            for (Bitmap page : pages) {
                BitmapPackage pkg = new BitmapPackage(pendingConnect, param);
                ok = !jobCancelled && pkg.printBitmap(page, options) && writeChain(link, pkg.getActiveBuffer());
                if (!ok) {
                    break;
                }
            }
        }
        final boolean written = ok;
        post(() -> {
            // Nothing is done if the job has ended, the link changed, or a newer job began.
            if (mainFsm.state != STATE_PRINTING || link != transport || serial != jobSerial) {
                return;
            }
            if (written) {
                jobWritten = true;
                notifyCopy(CopyStatus.DataEnded, null);
                // Answers can all arrive before writing ends, so success may be settled here;
                // otherwise a timeout is armed while the last answers are awaited.
                if (jobPagesDone >= jobPagesExpected) {
                    finishJob(CopyStatus.Success, jobPagesDone);
                } else {
                    mainFsm.scheduleTimeout(0);
                }
            } else {
                finishJob(CopyStatus.Failed, jobCancelled ? PrintStatus.Cancelled : PrintStatus.Other);
            }
        });
    }

    /** Writes each block of the chain; over BLE each write waits for its end to be reported. */
    public final boolean writeChain(PrinterConnection link, CommandBuffer.BufferChain chain) {
        // A null chain writes nothing and counts as success.
        for (CommandBuffer.BufferBlock block = chain == null ? null : chain.getHead(); block != null; block = block.getNext()) {
            // Cancellation is checked before each block, so a cancel stops the stream at the next
            // block.
            if (jobCancelled || !link.write(block.buffer, 0, block.getLength())) {
                return false;
            }
            if (link instanceof BleDataChannel) {
                try {
                    // Over BLE the next block waits up to 30 seconds for EVENT_WRITTEN; no result
                    // in that time, a false result or an interrupt fails the job.
                    Boolean done = writeResults.poll(30, TimeUnit.SECONDS);
                    if (done == null || !done) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void cancel() {
        // Outside printing this does nothing; the flag set here makes the print thread stop at its
        // next block.
        if (mainFsm.state == STATE_PRINTING) {
            jobCancelled = true;
            finishJob(CopyStatus.Failed, PrintStatus.Cancelled);
        }
    }

    public final void finishJob(CopyStatus status, Object info) {
        // Any end other than success marks the job cancelled, so a print thread still writing
        // stops at its next block.
        jobCancelled = jobCancelled || status != CopyStatus.Success;
        mainFsm.cancelTimeout();
        // The listener is told while jobPages still holds the pages, before they are dropped.
        notifyCopy(status, info);
        jobPages = null;
        if (mainFsm.state == STATE_PRINTING) {
            mainFsm.changeState(STATE_CONNECTED);
            // Printing is a part of the connected state, so going back to it enters nothing: the listener is told here,
            // after the job's end, unless the link went with the job.
            if (info != PrintStatus.Disconnected) {
                post(() -> notifyConnection(ConnectionState.Connected));
            }
        }
    }

    /**
     * Skipped with no listener; the pages passed are null once a job has finished.
     */
    public final void notifyCopy(CopyStatus status, Object info) {
        if (listener != null) {
            listener.onCopyProgress(currentDevice, jobPages, status, info);
        }
    }

    /** A printer's answer: each page's end carries its status, 0 when printed. */
    public final void processPacket(Packet packet) {
        // Only page-end answers during a job count; everything else is ignored.
        if (mainFsm.state != STATE_PRINTING || packet.commandCode != CMD_PAGE_END) {
            return;
        }
        // The first payload byte is read unsigned, and an empty payload counts as status 0.
        int status = packet.payloadLength() > 0 ? packet.payload[0] & 0xFF : 0;
        if (status != 0) {
            PrintStatus[] values = PrintStatus.values();
            // A nonzero status picks the PrintStatus of that index, capped at the last one, so a
            // status past the end of the enum reports its last value.
            finishJob(CopyStatus.Failed, values[Math.min(status, values.length - 1)]);
        } else if (++jobPagesDone >= jobPagesExpected && jobWritten) {
            finishJob(CopyStatus.Success, jobPagesDone);
        } else if (jobWritten) {
            // Each good answer that does not end the job re-arms the timeout once writing is done.
            mainFsm.scheduleTimeout(0);
        }
    }

    @Override
    public CommandBuffer.BufferChain getCommands() {
        // The manager adds no commands of its own to a job's setup.
        return null;
    }

    // ---- Links, receivers and tasks call these ----

    public final void onTransportState(PrinterConnection source, String name, ConnectionState state) {
        // Posted to the handler, and dropped if that link is no longer the transport.
        post(() -> {
            if (source == transport) {
                notifyStateOf(name, state);
            }
        });
    }

    public final void onReadData(PrinterConnection source, Packet packet) {
        // Checked on the calling thread, then the packet is handled on the handler through
        // PacketTask.
        if (source == transport) {
            post(new PacketTask(this, packet));
        }
    }

    public final void notifyStateOf(String address, ConnectionState state) {
        // States are mapped to case numbers: a lost link while connecting fails back to idle, and
        // a lost link later disconnects fully, ending any job. Only states without a case go to
        // the listener, and only for the current device.
        switch (EnumOrdinalMaps.CONNECTION_STATE_MAP[state.ordinal()]) {
            case 1: // Disconnected
                if (transport != null) {
                    if (mainFsm.state == STATE_CONNECTING) {
                        failConnect();
                    } else {
                        disconnect();
                    }
                }
                break;
            case 3: // Connected
                if (mainFsm.state == STATE_CONNECTING) {
                    mainFsm.changeState(STATE_CONNECTED);
                }
                break;
            case 2: // Connecting: the main machine has reported it
                break;
            default:
                if (listener != null && currentDevice != null && currentDevice.equalsMacAddress(address)) {
                    listener.onConnectionChange(currentDevice, state);
                }
                break;
        }
    }

    /**
     * Unlike disconnect, this ends no job and leaves the bond machine alone; it is used while
     * connecting.
     */
    public final void failConnect() {
        PrinterConnection link = transport;
        transport = null;
        if (link != null) {
            link.disconnect();
        }
        mainFsm.changeState(STATE_IDLE);
    }

    /** Called by the RFCOMM worker with its socket, null when every attempt failed. */
    public final void setSocket(int event, BluetoothSocket socket) {
        // sendStateEvent returns 0 when no state took the event; a socket that arrives after the
        // attempt was abandoned is then closed.
        post(() -> {
            if (mainFsm.sendStateEvent(event, socket) == 0 && socket != null) {
                BluetoothUtils.closeSocket(socket);
            }
        });
    }

    /**
     * Returns 1 when the event was handled and 0 when not. EVENT_HIDDEN stops discovery in any
     * state.
     */
    public final int handleEvent(int state, int event, int arg, Object obj) {
        if (event == EVENT_HIDDEN) {
            stopDiscovery();
            return 1;
        }
        switch (state) {
            case STATE_IDLE:
                if (event == 2130706673) {
                    printerInfo = null;
                    notifyConnection(ConnectionState.Disconnected);
                }
                return 0;
            case STATE_CONNECTING:
                if (event == 2130706673) {
                    notifyConnection(ConnectionState.Connecting);
                } else if (event == EVENT_SOCKET) {
                    // A null socket means every attempt failed, and the machine returns to idle.
                    if (obj == null) {
                        mainFsm.changeState(STATE_IDLE);
                    } else {
                        transport = new SppConnection(this, (BluetoothSocket) obj);
                        mainFsm.changeState(STATE_CONNECTED);
                    }
                    return 1;
                }
                return 0;
            case STATE_CONNECTED:
                if (event == 2130706673) {
                    // The printer info built here takes its DPI and width from the default config
                    // and the rest from the current address.
                    ExtendedPrinter.PrinterParam param = PrinterConfigFactory.defaultConfig;
                    printerInfo = new PrinterNfcInfo(0, currentDevice.shownName, null, null, currentDevice.macAddress,
                            AddressType.getCodeOf(currentDevice.addressType), param.printerDPI, param.printerWidth,
                            null, null, null, 0, 0, 0);
                    notifyConnection(ConnectionState.Connected);
                    // A listener that takes events also gets the BLE printer's signal strength.
                    if (transport instanceof BleDataChannel && listener instanceof ExtendedPrinterListener) {
                        ((BleDataChannel) transport).setRssiPolling(true);
                    }
                }
                return 0;
            case STATE_PRINTING:
                switch (event) {
                    case 2130706673:
                        notifyConnection(ConnectionState.Printing);
                        // Besides telling the listener, the printing state sends message 2 to the
                        // handler.
                        handler.sendEmptyMessage(2);
                        return 0;
                    case 2130706674:
                        post(new WakeLockReleaseTask(this));
                        return 0;
                    case EVENT_WRITTEN:
                        // A nonzero arg is a good write; the waiting print thread takes it from
                        // the queue.
                        writeResults.offer(arg != 0);
                        return 1;
                    case 2130706677:
                        // This event ends the job as failed with Timeout.
                        finishJob(CopyStatus.Failed, PrintStatus.Timeout);
                        return 1;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    public final void notifyConnection(ConnectionState state) {
        if (listener != null && currentDevice != null) {
            listener.onConnectionChange(currentDevice, state);
        }
    }

    /** Logs each event the main machine takes. */
    public final void logEvent(int event, int arg, Object obj) {
        // Formatting is skipped unless verbose logging is on.
        if (LOG.isVerboseEnabled()) {
            LOG.logVerboseFormat("Main state 0x%08X takes event %d (%d)", mainFsm.state, event, arg);
        }
    }

    /**
     * In BOND_IDLE, a Success result with a connect still pending opens RFCOMM. In BOND_BONDING, a
     * finished bond posts SuccessNotifier, a lost bond or event 2130706677 returns to BOND_IDLE
     * with Failed and ends the connect, and 10000 posts a BondTask for its device.
     */
    public final int handleBondState(int state, int event, int arg, Object obj) {
        switch (state) {
            case BOND_IDLE:
                // Bonding ended well: the link can now be opened.
                if (event == 2130706673 && obj == EventStatus.Success && mainFsm.state == STATE_CONNECTING) {
                    startRfcomm();
                }
                return 0;
            case BOND_BONDING:
                switch (event) {
                    case BluetoothDevice.BOND_BONDED:
                        post(new SuccessNotifier(this));
                        return 1;
                    case BluetoothDevice.BOND_NONE:
                    case 2130706677:
                        bondFsm.transitionTo(BOND_IDLE, 0, EventStatus.Failed);
                        failConnect();
                        return 1;
                    case 10000:
                        if (obj instanceof BluetoothDevice) {
                            post(new BondTask(this, (BluetoothDevice) obj));
                        }
                        return 1;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    public final void onBondStateChanged(BluetoothDevice device, int bondState, int reason) {
        String address = BluetoothUtils.getDeviceAddress(device);
        // Value 10000 is not reported to the listener; any value other than bonded or bonding is
        // reported as unbonded.
        if (listener != null && bondState != 10000) {
            AdapterEvent event = bondState == BluetoothDevice.BOND_BONDED ? AdapterEvent.DeviceBonded
                    : bondState == BluetoothDevice.BOND_BONDING ? AdapterEvent.DeviceBonding : AdapterEvent.DeviceUnbonded;
            listener.onAdapterEvent(event, address);
        }
        // Only events for the printer being connected reach the bond machine.
        if (currentDevice != null && currentDevice.equalsMacAddress(address)) {
            bondFsm.handleStateEvent(bondState, reason, device);
        }
    }

    public final void notifyAdapterState(int state) {
        // Bluetooth turning off drops Bluetooth links, but a USB link stays.
        if (state == BluetoothAdapter.STATE_TURNING_OFF && transport != null && !(transport instanceof UsbDataChannel)) {
            disconnect();
        }
        if (listener != null) {
            // Anything other than on or turning on, turning off included, is reported as disabled.
            listener.onAdapterEvent(state == BluetoothAdapter.STATE_ON ? AdapterEvent.AdapterEnabled
                    : state == BluetoothAdapter.STATE_TURNING_ON ? AdapterEvent.AdapterEnabling : AdapterEvent.AdapterDisabled, state);
        }
    }

    public final void connectWithInfo(PrinterAddress printer, PrinterNfcInfo info) {
        // The info is kept before connectTo runs, so it is in place when the connect starts.
        printerInfo = info;
        connectTo(printer);
    }

    // ---- Discovery ----

    public final void startDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an enabled adapter, or with a scan already running, nothing starts, so receivers
        // are never registered twice.
        if (adapter == null || !adapter.isEnabled() || discoveryReceiver != null) {
            return;
        }
        discoveryReceiver = new SppDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        BarcodeWriter.registerReceiver(context, discoveryReceiver, filter);
        // Classic discovery and a BLE scan run together, and both report through the receiver and
        // the callback.
        adapter.startDiscovery();
        leScanCallback = new BleScanCallback(this);
        adapter.startLeScan(leScanCallback);
        // Classic discovery runs about 12 s; if the app is hidden by then, looking stops.
        handler.postDelayed(new VisibilityCheckTask(this), 12000L);
    }

    public final void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each half is stopped on its own and its field cleared, so startDiscovery can run again
        // afterwards.
        if (discoveryReceiver != null) {
            BarcodeWriter.unregisterReceiver(context, discoveryReceiver);
            discoveryReceiver = null;
            BluetoothUtils.cancelDiscovery();
        }
        if (leScanCallback != null) {
            if (adapter != null) {
                adapter.stopLeScan(leScanCallback);
            }
            leScanCallback = null;
        }
    }

    public final void onEvent(EventStatus status, Object obj) {
        // Only listeners of the extended type get these events.
        if (listener instanceof ExtendedPrinterListener) {
            ((ExtendedPrinterListener) listener).onEvent(status, obj);
        }
    }

    public final void notifyResult(EventStatus status, Object obj) {
        resultCallback.onStatus(status, obj);
    }

    /** A found device as a printer with its signal strength; null when its name is no printer's. */
    public static PrinterAddressRssi toScanResult(BluetoothDevice device, int rssi) {
        // The name decides the printer kind in the address, while the second kind comes from the
        // device itself.
        if (device == null || !BluetoothUtils.isSupportedDevice(device)) {
            return null;
        }
        String name = device.getName();
        PrinterAddress address = new PrinterAddress(name, BluetoothUtils.getDeviceAddress(device), BluetoothUtils.getDeviceKindByName(name));
        return new PrinterAddressRssi(address, BluetoothUtils.toDeviceKind(device), rssi);
    }

    /** The connected printer's signal strength; null for another address. */
    public final PrinterAddressRssi makeScanResult(String address, int rssi) {
        // currentDevice is read once, so the check and the result use the same address.
        PrinterAddress device = currentDevice;
        if (device == null || !device.equalsMacAddress(address)) {
            return null;
        }
        return new PrinterAddressRssi(device, device.addressType, rssi);
    }

    public static int readRssi(Intent intent) {
        // Short.MIN_VALUE when the intent carries no strength.
        return intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
    }

    /** The address with the name the adapter knows, when it has none or always if asked. */
    public static PrinterAddress withResolvedName(PrinterAddress printer, boolean always) {
        // USB addresses are returned as given, and so is a named address unless always is set;
        // when the adapter knows no name, the original address comes back too.
        if (printer == null || PrinterAddress.isUsbAddress(printer) || (!always && !TextUtils.isEmpty(printer.shownName))) {
            return printer;
        }
        String name = BluetoothUtils.getDeviceNameByAddress(printer.macAddress);
        return TextUtils.isEmpty(name) ? printer : new PrinterAddress(name, printer.macAddress, printer.addressType);
    }

    // ---- Keeping the device awake while printing ----

    public final void setWakeFlags(int flags) {
        if (context == null) {
            return;
        }
        // Any earlier lock is released and dropped first, so at most one is held.
        releaseWakeLock(true);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | flags, "DzPrinter:print");
            // Acquired with a ten-minute timeout, 600000 ms, so it cannot outlive a stuck job
            // indefinitely.
            wakeLock.acquire(10 * 60 * 1000L);
        }
    }

    public final void releaseWakeLock(boolean drop) {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // With drop false the lock object is kept, only released.
            if (drop) {
                wakeLock = null;
            }
        }
    }
}
