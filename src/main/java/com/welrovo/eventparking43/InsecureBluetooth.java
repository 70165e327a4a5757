package com.welrovo.eventparking43;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/** RFCOMM sockets that need no authentication, for printers paired without a PIN. */
public class InsecureBluetooth {

	/** The link is encrypted where both ends support it; encrypt is kept for the callers. */
	public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid, boolean encrypt)
			throws IOException {
		return device.createInsecureRfcommSocketToServiceRecord(uuid);
	}
}
