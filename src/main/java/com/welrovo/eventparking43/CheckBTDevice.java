package com.welrovo.eventparking43;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/** Whether the Bluetooth device at an address can be used: SUCCESS, or a message to show. */
public class CheckBTDevice {

	public static String ScanDevice(String address, Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return "Bluetooth is not available";
		if (!adapter.isEnabled())
			return "Could not connect to the printer.";
		if (address == null || !BluetoothAdapter.checkBluetoothAddress(address))
			return "Device Not Paired";
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (device.getAddress().equals(address))
				return "SUCCESS";
		}
		return "Couldn't Find Printer";
	}
}
