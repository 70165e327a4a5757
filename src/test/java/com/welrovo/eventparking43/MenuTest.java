/*
 * Exercises the main menu's options: totals and reset behind a password, reprinting the last
 * receipt, pairing a printer and a reader with a unit number, and the stored on/off switches. Most
 * tests sign in and then make sales through cashSale. cashSale clicks the cash button and lets the
 * looper run 300 ms so the sale completes before the next step.
 */
package com.welrovo.eventparking43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTestBase {

	/** The item as the menu shows it when opened now. */
	static MenuItem item(MainMenu menu, int id) {
		// A new RoboMenu is filled by onPrepareOptionsMenu on every call, so a setting changed
		// between two calls shows up in the second result.
		RoboMenu options = new RoboMenu(menu);
		menu.onPrepareOptionsMenu(options);
		return options.findItem(id);
	}

	static void cashSale(MainMenu menu) {
		menu.findViewById(R.id.btncash).performClick();
		idle(300);
	}

	@Test
	public void totalsAfterThePasswordShowEachTender() {
		MainMenu menu = signIn();
		set(Defines.DisablePrinter, "1");
		cashSale(menu);
		cashSale(menu);
		set(Defines.RemotePasswordVal, "4321");
		shadowOf(menu).clickMenuItem(R.id.mnu_totals);
		enterPassword("252629");
		assertNull(shadowOf(menu).getNextStartedActivity());
		shadowOf(menu).clickMenuItem(R.id.mnu_totals);
		enterPassword("4321");
		Totals totals = next(menu, Totals.class);
		// Two cash sales at 10.00 each give a count of 2 and a total of $20.00; the message shows
		// the whole totals text if the check fails.
		assertTrue(text(totals, R.id.textTotals), text(totals, R.id.textTotals).contains("CASH: 2  $20.00"));
	}

	@Test
	public void resetStartsTheTotalsAgain() throws Exception {
		MainMenu menu = signIn();
		set(Defines.DisablePrinter, "1");
		cashSale(menu);
		Thread.sleep(1100);
		shadowOf(menu).clickMenuItem(R.id.mnu_reset);
		enterPassword("252629");
		// Confirms the reset; idle(0) runs the posted work so history.txt and the stored reset
		// time exist before the assert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Totals Reset at: " + get(Defines.LastTotalsReset) + "\n", file("history.txt"));
		cashSale(menu);
		// A fresh Totals screen counts only the one sale made after the reset.
		String totals = text(build(Totals.class, null), R.id.textTotals);
		assertTrue(totals, totals.contains("CASH: 1  $10.00"));
	}

	@Test
	public void reprintMarksTheLastReceiptUnlessHidden() throws Exception {
		pairDevices(true);
		MainMenu menu = signIn();
		menu.findViewById(R.id.btnaltprice).performClick();
		SalesTest.priceButton(menu, "VIP - 30.00").performClick();
		cashSale(menu);
		String first = written(menu.tmpBTSocket);
		assertTrue(first, first.contains("Receipt: 1001") && first.contains(" 30.00"));
		shadowOf(menu).clickMenuItem(R.id.mnu_reprint);
		idle(300);
		// The reprint writes the same receipt bytes again behind a marker line, and the
		// transaction log gets a REPRINT entry.
		assertEquals("*** REPRINT ***\r\n" + first, written(menu.tmpBTSocket));
		assertTrue(file(PermitTrans.FILE).contains("|REPRINT|0:0:0|"));
		assertTrue(item(menu, R.id.mnu_reprint).isVisible());
		set(Defines.AllowReprint, "N");
		assertFalse(item(menu, R.id.mnu_reprint).isVisible());
	}

	@Test
	public void pairingChoosesPrinterReaderAndUnit() throws Exception {
		pairDevices(false);
		MainMenu menu = signIn();
		shadowOf(menu).clickMenuItem(R.id.mnu_pair);
		UnitNumberForm pair = next(menu, UnitNumberForm.class);
		((EditText) pair.findViewById(R.id.editUnitNumber)).setText("7");
		// The printer may be first or second in the device list, so its index is found and the
		// reader takes the other one, 1 - printer.
		int printer = pair.devices.get(0).getAddress().equals(PRINTER) ? 0 : 1;
		((Spinner) pair.findViewById(R.id.spinnerPrinter)).setSelection(printer);
		((Spinner) pair.findViewById(R.id.spinnerReader)).setSelection(1 - printer);
		pair.findViewById(R.id.buttonSave).performClick();
		// Saving writes each device as a name line followed by an address line.
		assertEquals("PRN1\n" + PRINTER + "\n", file("PRINTER.TXT"));
		assertEquals("RDR1\n" + READER + "\n", file("READER.TXT"));
		assertEquals("7", get(Defines.UnitNo));
		assertTrue(pair.isFinishing());

		// The main menu lies under the pairing screen; restarting and resuming it is what lets it
		// show the new printer below.
		screens.get(screens.size() - 2).pause().stop().restart().resume(); // back to the main menu
		idle(300);
		awaitPrinter(menu);
		assertEquals("Printer:PRN1", text(menu, R.id.textPrinter));
		// 3 is the same status the menu reaches in SalesTest once its printer connects.
		assertEquals(3, menu.CurrentPrinterStatus);
	}

	@Test
	public void switchesAreStoredAndChecked() throws Exception {
		MainMenu menu = signIn();
		// onOptionsItemSelected is called directly with the prepared item, which acts like a tap
		// on the menu.
		menu.onOptionsItemSelected(item(menu, R.id.keep_prn_open));
		assertEquals("YES", get(Defines.KeepPrinterOpen));
		assertTrue(item(menu, R.id.keep_prn_open).isChecked());

		menu.onOptionsItemSelected(item(menu, R.id.mnu_batterysave));
		assertTrue(item(menu, R.id.mnu_batterysave).isChecked());
		// With battery save on, the swipe is not processed and the reader status asks for the
		// CREDIT button instead.
		SalesTest.swipe(menu, SalesTest.CARD);
		assertEquals("Press CREDIT", text(menu, R.id.textReaderStatus));

		menu.onOptionsItemSelected(item(menu, R.id.mnu_disable_prn));
		// Turning the printer off needs the password and also switches keep-open back to NO.
		enterPassword("252629");
		assertTrue(item(menu, R.id.mnu_disable_prn).isChecked());
		assertEquals("NO", get(Defines.KeepPrinterOpen));
		cashSale(menu);
		// The sale completes with the printer disabled and shows receipt 1002.
		assertEquals("CASH Receipt/Status: 1002", text(menu, R.id.textProgress));

		menu.onOptionsItemSelected(item(menu, R.id.mnu_disable_prn));
		// A second toggle turns the printer back on without asking for a password again.
		assertFalse(item(menu, R.id.mnu_disable_prn).isChecked());
	}
}
