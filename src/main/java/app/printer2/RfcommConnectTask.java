/*
 * Worker body that opens a classic Bluetooth serial socket to the manager's current device. It
 * reads the MAC address under the manager's lock and tries to connect up to ten times. The socket
 * goes to setSocket only if the manager still names this thread as its worker, and is closed
 * otherwise.
 */
package app.printer2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.BluetoothUtils;
import app.printer2.DeviceHolder.PrinterAddress;

import java.io.IOException;

public final class RfcommConnectTask implements Runnable {

	public PrinterManager manager;

	public RfcommConnectTask(PrinterManager mgr) {
		this.manager = mgr;
	}

	@Override
	public final void run() {
		String macAddr = null;

		// Only the address is copied under the lock, so the lookup and connect attempts run
		// without holding it.
		synchronized (this.manager.lock) {
			PrinterAddress printer = this.manager.currentDevice;
			if (printer != null) {
				macAddr = printer.macAddress;
			}
		}

		BluetoothDevice remDev = null;
		if (macAddr != null) {
			remDev = BluetoothUtils.getRemoteDeviceDefault(macAddr);
		}

		BluetoothSocket channel = null;
		if (remDev != null) {
			// retry while this thread is still the active worker
			for (int i = 0; i < 10; i++) {
				// The first try waits 10 ms and later ones 200 ms, so ten failed tries spend 10 +
				// 9 × 200 = 1810 ms in sleeps alone.
				long delayMs = (i == 0 ? 10L : 200L);
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException ignore) {
				}

				synchronized (this.manager.lock) {
					// Another worker has replaced this one, so trying stops with channel still
					// null.
					if (this.manager.workerThread != Thread.currentThread())
						break;
				}

				try {
					channel = remDev.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
					channel.connect();
					break;
				} catch (IOException err) {
					// A failed socket is closed and cleared, so after ten failures channel is
					// null.
					if (channel != null) {
						BluetoothUtils.closeSocket(channel);
						channel = null;
					}
				}
			}
		}

		synchronized (this.manager.lock) {
			// A null channel, from no address, no device or ten failures, is still handed over
			// while this thread is the worker.
			if (this.manager.workerThread == Thread.currentThread()) {
				this.manager.setSocket(PrinterManager.EVENT_SOCKET, channel);
			}
			else if (channel != null) {
				BluetoothUtils.closeSocket(channel);
			}
		}
	}
}
