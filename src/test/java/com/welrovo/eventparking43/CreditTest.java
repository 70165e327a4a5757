/*
 * Drives the card payment screen from connection to answer. connect pairs the devices, writes the
 * reader file, reloads the layout and seeds the last lot and fee. It then builds the screen and
 * waits until its status reads Connected. swipe pushes one pipe-separated record into the reader
 * socket's input, then waits for the title to enter and then leave its Authoriz state, so the
 * asserts see the final answer. Tests cover an approved swipe that is logged, printed and closes
 * the screen, a declined swipe, an unreachable printer, and a screen built with no reader.
 */
package com.welrovo.eventparking43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

public class CreditTest extends AppTestBase {

	/**
	 * Each byte of the text's default-charset encoding becomes two upper-case hex digits, so a
	 * two-character text gives four digits; swipe uses this for the hex copies of both tracks.
	 */
	static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes())
			hex.append(String.format("%02X", b));
		return hex.toString();
	}

	/** The Credit screen connected to the reader; answers the reader's socket. */
	BluetoothSocket connect() throws Exception {
		pairDevices(true);
		HTTPFileTransfer.WriteFile("READER.TXT", "RDR1\n" + READER + "\n", context);
		ReadConfig.ReadCustomLayout(context);
		set(Defines.LastLocation, "LT1");
		set(Defines.LastFee, "10.0");
		credit = build(Credit.class, null);
		// Polls for up to 50 rounds of 100 ms, about five seconds, and returns without failing if
		// the status never reads Connected.
		for (int i = 0; i < 50 && !text(credit, R.id.textview_app_status).equals("Connected"); i++)
			settle(100);
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	Credit credit;

	void swipe(BluetoothSocket reader, String track1, String track2) throws Exception {
		// Fields are a status, both tracks, their hex forms, then fixed trailing fields, with a
		// carriage return ending the record.
		String record = "00|" + track1 + "|" + track2 + "||" + hex(track1) + "|" + hex(track2) + "||00|A1B2|SN01|KSN01\r";
		shadowOf(reader).getInputStreamFeeder().write(record.getBytes());
		// The first loop waits for authorization to start and the second for it to end; without
		// the first, the second could check the title before the record is read and return at
		// once.
		for (int i = 0; i < 50 && text(credit, R.id.textview_title_status).startsWith("Authoriz") == false; i++)
			settle(100);
		for (int i = 0; i < 50 && text(credit, R.id.textview_title_status).startsWith("Authoriz"); i++)
			settle(100);
	}

	@Test
	public void approvedSwipeIsRecordedPrintedAndCloses() throws Exception {
		BluetoothSocket reader = connect();
		swipe(reader, "%B4111111111111111^DOE/JOHN^3012101?", ";4111111111111111=3012101?");
		assertEquals("APPROVED", text(credit, R.id.textview_title_status));
		assertTrue(file(PermitTrans.FILE).contains("|CREDIT|APPROVED:1001|10.00|LT1|"));
		printed();
		assertTrue(written(credit.tmpBTSocket).contains("Tender: CREDIT"));
		// 7.1 seconds of idle main-looper time lets the screen's delayed close run before
		// isFinishing is checked.
		idle(7100);
		assertTrue(credit.isFinishing());
		screens.get(0).pause().stop().destroy();
		// After the screen is destroyed, its GUI update runnable, fetched by reflection, must no
		// longer be queued on the timer handler.
		assertFalse(credit.GUIUpdateTimerHandler.hasCallbacks(ReflectionHelpers.<Runnable>getField(credit, "OnTimerGUIUpdate")));
	}

	@Test
	public void printerThatCantBeReachedStillClosesTheScreen() throws Exception {
		BluetoothSocket reader = connect();
		swipe(reader, "%B4111111111111111^DOE/JOHN^3012101?", ";4111111111111111=3012101?");
		idle(100);
		BluetoothAdapter.getDefaultAdapter().disable(); // the printer's socket can't be made
		// The close still happens on time although printing failed.
		idle(7200);
		assertTrue(credit.isFinishing());
	}

	@Test
	public void noReaderChosenLeavesTheScreenOpen() {
		assertFalse(build(Credit.class, null).isFinishing());
	}

	@Test
	public void declinedSwipeShowsTheAnswerAndContinue() throws Exception {
		BluetoothSocket reader = connect();
		swipe(reader, "%B4111111111111111^DOE/JOHN^1901101?", ";4111111111111111=1901101?");
		assertEquals("DECLINED", text(credit, R.id.textview_title_status));
		assertEquals("CARD EXPIRED", text(credit, R.id.edittext_carddata));
		assertEquals(View.VISIBLE, credit.findViewById(R.id.btn_continue).getVisibility());
	}
}
