/*
 * Pairing screen: it shows the stored unit number and two spinners listing the bonded Bluetooth
 * devices. Save stores the unit number, writes the chosen printer and reader to PRINTER.TXT and
 * READER.TXT, and finishes with RESULT_OK. The device list and the spinner names are built in one
 * loop in the same order, so a spinner position indexes the list directly.
 */
package com.welrovo.eventparking43;

import android.app.ActivityGroup;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Pairing: the unit number, and the printer and card reader picked among the paired devices. */
public class UnitNumberForm extends ActivityGroup {

	/**
	 * Parallel to the spinner names: index i here is the device shown at position i.
	 */
	final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unitnumber);

		final EditText unit = (EditText) findViewById(R.id.editUnitNumber);
		unit.setText(WorkingStorage.GetCharVal(Defines.UnitNo, getApplicationContext()));

		List<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the list stays empty, and Save only stores the unit number.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.add(device);
				names.add(device.getName() + " " + device.getAddress());
			}
		}
		final Spinner printer = (Spinner) findViewById(R.id.spinnerPrinter);
		final Spinner reader = (Spinner) findViewById(R.id.spinnerReader);
		printer.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
		reader.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));

		((Button) findViewById(R.id.buttonSave)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The unit number is stored before the empty check, so it is kept even when no
				// device can be saved.
				WorkingStorage.StoreCharVal(Defines.UnitNo, unit.getText().toString().trim(), getApplicationContext());
				if (devices.isEmpty()) {
					Toast.makeText(getApplicationContext(), "No paired devices: pair the printer and reader in Settings",
							Toast.LENGTH_LONG).show();
					return;
				}
				// Both spinners share the same device list, so one device may be saved as both
				// printer and reader.
				WriteDevice("PRINTER.TXT", devices.get(printer.getSelectedItemPosition()));
				WriteDevice("READER.TXT", devices.get(reader.getSelectedItemPosition()));
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/** First line the device's name, second its address. */
	private void WriteDevice(String file, BluetoothDevice device) {
		// The name is written on the first line and the address on the second, each ended by a
		// newline.
		HTTPFileTransfer.WriteFile(file, device.getName() + "\n" + device.getAddress() + "\n", getApplicationContext());
	}
}
