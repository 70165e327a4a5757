// Stand-in for the MagTek card reader SDK's MagTekSCRA, which can't be had here.
// It parses the swipe record that the Bluetooth reader sends: fields joined by '|', ended by '\r',
// in this order: encryption status, masked track 1, masked track 2, masked track 3,
// track 1, track 2, track 3 (hex, as the reader sends them), MagnePrint status, MagnePrint,
// device serial, KSN.
package com.welrovo.eventparking43;

public class MagTekSCRA {
	private static final int FIELDS = 11;
	private String[] fields = new String[FIELDS];

	public MagTekSCRA() {
		clearCardData();
	}

	public void clearCardData() {
		java.util.Arrays.fill(fields, "");
	}

	public void setCardData(String record) {
		clearCardData();
		String[] parts = record.replace("\r", "").replace("\n", "").split("\\|", -1);
		for (int i = 0; i < parts.length && i < FIELDS; i++)
			fields[i] = parts[i];
	}

	public String getEncryptionStatus() { return fields[0]; }
	public String getTrack1Masked() { return fields[1]; }
	public String getTrack2Masked() { return fields[2]; }
	public String getTrack1() { return fields[4]; }
	public String getTrack2() { return fields[5]; }
	public String getTrack3() { return fields[6]; }
	public String getMagnePrintStatus() { return fields[7]; }
	public String getMagnePrint() { return fields[8]; }
	public String getDeviceSerial() { return fields[9]; }
	public String getKSN() { return fields[10]; }
}
