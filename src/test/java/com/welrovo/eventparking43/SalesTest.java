/*
 * Covers sales made from the main menu: a cash sale and a swiped card with their receipts and log
 * lines, answers to bad or repeated cards, the alternate price list, the printer connecting in the
 * background, and the status lines. swipe hands a track straight to the menu's card-data callback
 * and lets the looper run 1.3 s so authorization and printing finish. priceButton finds a price by
 * the text of the first Button in each row of the price layout and fails the test if no row
 * matches.
 */
package com.welrovo.eventparking43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import org.junit.Test;

import java.util.UUID;

public class SalesTest extends AppTestBase {

	/**
	 * Shared card that is approved; MenuTest uses it too.
	 */
	static final String CARD = "%B4111111111111111^DOE/JOHN^3012101000000000?";

	static void swipe(MainMenu menu, String track) {
		menu.onReceiveMsgCardData((byte) 0, track.getBytes());
		idle(1300);
	}

	@Test
	public void cashSalePrintsTheReceiptAndRecordsIt() throws Exception {
		pairDevices(true);
		MainMenu menu = signIn();
		// 3 is the printer status once connected; printerConnectsWhileTheMenuGoesOn sees 2 while
		// the connect is still blocked.
		assertEquals(3, menu.CurrentPrinterStatus);
		menu.findViewById(R.id.btncash).performClick();
		idle(300);
		assertEquals("CASH Receipt/Status: 1001", text(menu, R.id.textProgress));
		String receipt = written(menu.tmpBTSocket);
		assertTrue(receipt, receipt.contains("Receipt: 1001") && receipt.contains("Tender: CASH"));
		assertTrue(file(PermitTrans.FILE).contains("|CASH|APPROVED:1001:LT1|10.00|LT1|Pat Smith"));
	}

	@Test
	public void cashSaleWithoutServerIsRefused() {
		MainMenu menu = signIn();
		set(Defines.DisablePrinter, "1");
		server.stop();
		menu.findViewById(R.id.btncash).performClick();
		idle(300);
		assertEquals("Unable to get permit #, Try again", text(menu, R.id.textProgress));
	}

	@Test
	public void swipedCardIsApprovedAndPrinted() throws Exception {
		pairDevices(true);
		MainMenu menu = signIn();
		swipe(menu, CARD);
		// All but the last four card digits are masked: 13 # signs, then 1111.
		assertEquals("CREDIT Receipt: 1001\r\n#############1111", text(menu, R.id.textProgress));
		assertTrue(written(menu.tmpBTSocket).contains("Tender: CREDIT"));
		assertTrue(file(PermitTrans.FILE).contains("|CREDIT|APPROVED:1001:LT1|10.00|LT1|Pat Smith"));
		// After a sale, battery save is left empty and the reader is ready for the next card.
		assertEquals("", get(Defines.BatterySave));
		assertEquals("Swipe Card", text(menu, R.id.textReaderStatus));
	}

	@Test
	public void cardAnswersAreShown() {
		MainMenu menu = signIn();
		set(Defines.DisablePrinter, "1");
		swipe(menu, CARD);
		// The same card a second time is answered as a duplicate.
		swipe(menu, CARD);
		assertTrue(text(menu, R.id.textProgress).startsWith("DUPLICATE ATTEMPT\r\nCard has already been charged\r\nDUPLICATE"));
		swipe(menu, "%B4111111111111111^DOE/JOHN^1901101000000000?");
		assertEquals("ERROR:DECLINED\r\n#############1111", text(menu, R.id.textProgress));
		// This track 2 string is answered with Bad Read.
		swipe(menu, ";4111111111111111=3012?");
		assertEquals("Bad Read", text(menu, R.id.textProgress));
		// With the server stopped, processing fails and asks for another try.
		server.stop();
		swipe(menu, CARD);
		assertEquals("Process Error\r\nTry Again", text(menu, R.id.textProgress));
	}

	static Button priceButton(MainMenu menu, String label) {
		ViewGroup prices = (ViewGroup) menu.findViewById(R.id.linearlayout_main);
		for (int i = 0; i < prices.getChildCount(); i++) {
			View row = prices.getChildAt(i);
			// Rows that aren't ViewGroups, or whose first child isn't a Button, are skipped.
			if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof Button
					&& ((Button) ((ViewGroup) row).getChildAt(0)).getText().toString().equals(label))
				return (Button) ((ViewGroup) row).getChildAt(0);
		}
		throw new AssertionError("no price " + label);
	}

	@Test
	public void alternatePricePickedSetsTheFee() throws Exception {
		MainMenu menu = signIn();
		ViewSwitcher switcher = (ViewSwitcher) menu.findViewById(R.id.profileSwitcher);
		menu.findViewById(R.id.btnaltprice).performClick();
		// The alternate price button flips the switcher to its second child, the price list.
		assertEquals(1, switcher.getDisplayedChild());
		// These lookups only prove the prices are listed; a missing one throws.
		priceButton(menu, "Current - 10.00");
		priceButton(menu, "VIP - 30.00");
		priceButton(menu, "Event Rate - 20.00").performClick();
		assertEquals(0, switcher.getDisplayedChild());
		assertEquals("20.00", get(Defines.CurrentFee));
		assertTrue(menu.findViewById(R.id.btnaltprice).isEnabled());
		// Settling 4.2 s lets the status line refresh; the star after the fee appears only for the
		// picked alternate price.
		settle(4200);
		assertTrue(text(menu, R.id.textStatus), text(menu, R.id.textStatus).startsWith("LT1 $20.00* "));
		set(Defines.DisablePrinter, "1");
		menu.findViewById(R.id.btncash).performClick();
		idle(300);
		assertTrue(file(PermitTrans.FILE).contains("|CASH|APPROVED:1001:LT1|20.00|"));

		shadowOf(menu).clickMenuItem(R.id.mnu_refresh_pricing);
		// After the refresh the price layout holds five rows.
		assertEquals(5, ((ViewGroup) menu.findViewById(R.id.linearlayout_main)).getChildCount());
		menu.findViewById(R.id.btnaltprice).performClick();
		priceButton(menu, "Back").performClick();
		assertEquals(0, switcher.getDisplayedChild());
	}

	@Test
	public void printerConnectsWhileTheMenuGoesOn() throws Exception {
		pairDevices(true);
		final BluetoothSocket printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// blockConnect holds the printer's connect until the thread releases it, after ten seconds
		// or as soon as it is interrupted.
		shadowOf(printer).blockConnect();
		Thread printerAnswers = new Thread() {
			public void run() {
				try {
					Thread.sleep(10000); // lets a menu that waits for the printer go on, too late
				} catch (InterruptedException e) {
					// answers now
				}
				shadowOf(printer).unblockConnect();
			}
		};
		printerAnswers.start();
		MainMenu menu = signIn();
		// signIn returns while the connect is still blocked, with status 2; interrupting the
		// thread releases it, and awaitPrinter waits for status 3.
		assertEquals(2, menu.CurrentPrinterStatus);
		printerAnswers.interrupt();
		awaitPrinter(menu);
		assertEquals(3, menu.CurrentPrinterStatus);
	}

	@Test
	public void statusLineShowsLotFeeCountsPrinterAndReader() throws Exception {
		pairDevices(true);
		MainMenu menu = signIn();
		menu.findViewById(R.id.btncash).performClick();
		idle(300);
		// The reply written into the printer socket's input is reported as PAPER OUT once the
		// status refreshes.
		shadowOf(menu.tmpBTSocket).getInputStreamFeeder().write("AB1\n".getBytes());
		settle(4200);
		assertTrue(text(menu, R.id.textStatus).startsWith("LT1 $10.00 "));
		// One cash sale and no card sales read as 1/0.
		assertEquals("Lot Count(Cash/CC): 1/0", text(menu, R.id.textCounts));
		assertEquals("Printer:PRN1", text(menu, R.id.textPrinter));
		assertEquals("PAPER OUT", text(menu, R.id.textPrinterStatus));
		assertEquals("Swipe Card", text(menu, R.id.textReaderStatus));
	}
}
