/*
 * Checks permits on the permit screen opened from the main menu, entered by typing, barcode scan,
 * speech or from a downloaded list, and checks how each answer is shown and logged. check clears
 * the permit field, types the permit and presses enter, and assertShown compares the answer text
 * with the background colour of the answer view. installApp registers an activity for an intent so
 * the screen's scan or speech request can be started. The test then hands the result back by hand.
 * Answers covered are valid, invalid, already used, wrong lot with an Allow button, and no server,
 * plus printing again after the printer can't be reached.
 */
package com.welrovo.eventparking43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.speech.RecognizerIntent;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class PermitTest extends AppTestBase {

	PermitForm openPermits() {
		MainMenu menu = signIn();
		menu.findViewById(R.id.btnsdr).performClick();
		return next(menu, PermitForm.class);
	}

	static void check(PermitForm form, String permit) {
		// Nine backspaces clear an earlier entry of up to nine characters, the longest used here,
		// so each check starts from an empty field.
		type(form, "\b\b\b\b\b\b\b\b\b" + permit + "\n");
	}

	static void assertShown(PermitForm form, String message, int colour) {
		assertEquals(message, text(form, R.id.TextViewPermit));
		// The cast expects the background to be a ColorDrawable; any other drawable throws
		// ClassCastException.
		assertEquals(colour, ((ColorDrawable) form.findViewById(R.id.TextViewPermit).getBackground()).getColor());
	}

	void installApp(String action, String category) {
		Intent intent = new Intent(action);
		if (category != null)
			intent.addCategory(category);
		// A ResolveInfo with an ActivityInfo is enough for the shadow package manager to report
		// the intent as resolvable.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.google.zxing.client.android";
		app.activityInfo.name = "App";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, app);
	}

	@Test
	public void typedPermitIsCheckedWithTheServerAndRecorded() throws Exception {
		PermitForm form = openPermits();
		check(form, "1234567");
		assertShown(form, "#1234567 VALID @ LT1", Color.GREEN);
		// The log line carries tender SDR, the permit and lot, a fee of 0.00 and the lot again.
		assertTrue(file(PermitTrans.FILE).contains("|SDR|APPROVED:1234567:LT1|0.00|LT1|Pat Smith"));
	}

	@Test
	public void eachAnswerIsShownInItsColour() throws Exception {
		PermitForm form = openPermits();
		check(form, "9999999");
		assertShown(form, "#9999999 INVALID", Color.RED);
		check(form, "1234567");
		// Checking the same valid permit a second time gives ALREADY USED in yellow.
		check(form, "1234567");
		assertShown(form, "#1234567 ALREADY USED @ LT1", Color.YELLOW);
		check(form, "7654321");
		assertShown(form, "#7654321 WRONG LOT LT2", Color.YELLOW);
		// Only a wrong-lot answer turns the print button into a visible Allow button.
		assertEquals("Allow", text(form, R.id.buttonPrint));
		assertEquals(View.VISIBLE, form.findViewById(R.id.buttonPrint).getVisibility());
		// With the server stopped the answer is magenta and the permit is not written to the log.
		server.stop();
		check(form, "1111111");
		assertShown(form, "UNABLE TO CONNECT, TRY AGAIN", Color.MAGENTA);
		assertFalse(file(PermitTrans.FILE).contains("1111111"));
	}

	@Test
	public void wrongLotPermitIsAllowedAndItsReceiptPrinted() throws Exception {
		pairDevices(true);
		PermitForm form = openPermits();
		check(form, "7654321");
		// Allowing a wrong-lot permit logs it with ALLOWED and starts printing, first shown as
		// Detecting Printer...
		form.findViewById(R.id.buttonPrint).performClick();
		assertEquals("Detecting Printer...", text(form, R.id.TextViewPermit));
		assertTrue(file(PermitTrans.FILE).contains("|SDR|APPROVED:7654321:LT2:ALLOWED|"));
		printed();
		String receipt = written(form.tmpBTSocket);
		assertTrue(receipt, receipt.contains("Receipt: 7654321") && receipt.contains("Tender: SDR"));
		// Once printing ends, the answer is shown again as valid at the permit's own lot.
		assertShown(form, "#7654321 VALID @ LT2", Color.GREEN);
	}

	@Test
	public void printerThatCantBeReachedLeavesTheReceiptToPrintAgain() throws Exception {
		pairDevices(true);
		PermitForm form = openPermits();
		check(form, "1234567");
		form.findViewById(R.id.buttonPrint).performClick();
		// The first print fails while the adapter is off; after it is on again a second press
		// prints the same receipt, so the failed attempt kept it.
		idle(100);
		BluetoothAdapter.getDefaultAdapter().disable(); // the printer's socket can't be made
		idle(100);
		BluetoothAdapter.getDefaultAdapter().enable();
		form.findViewById(R.id.buttonPrint).performClick();
		printed();
		assertTrue(written(form.tmpBTSocket).contains("Receipt: 1234567"));
	}

	@Test
	public void scannedPermitIsChecked() {
		installApp("com.google.zxing.client.android.SCAN", Intent.CATEGORY_DEFAULT);
		PermitForm form = openPermits();
		form.findViewById(R.id.buttonScan).performClick();
		Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The scanner returns nine digits wrapped in spaces; under the DEMO client they are cut to
		// seven and checked at once.
		shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 123456789 "));
		assertShown(form, "#1234567 VALID @ LT1", Color.GREEN);
	}

	@Test
	public void barcodesAreTrimmedByLength() {
		PermitForm form = openPermits();
		// Each row gives the client name, the scanned code and the expected field: a blank or
		// ORLANDO client keeps six of eight characters, TAMPA keeps seven, and DEMO keeps all
		// eight but cuts nine down to seven.
		String[][] cases = {{"", "1234567", "123456"}, {"ORLANDO", "12345678", "123456"},
				{"TAMPA", "12345678", "1234567"}, {"DEMO", "12345678", "12345678"}, {"DEMO", "123456789", "1234567"}};
		for (String[] c : cases) {
			set(Defines.ClientName, c[0]);
			// onActivityResult is called directly with the integrator's request code, so no scan
			// activity is started.
			form.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", c[1]));
			assertEquals(c[1], c[2], text(form, R.id.editTextPermit));
		}
	}

	@Test
	public void spokenPermitIsCheckedAndAnythingElseRefused() throws Exception {
		installApp(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null);
		PermitForm form = openPermits();
		// Each round starts a new speech request and answers with one phrase; the digits are
		// checked and logged, the word is refused.
		for (String spoken : Arrays.asList("1234567", "hello")) {
			form.findViewById(R.id.button_voice).performClick();
			Intent ask = shadowOf(form).getNextStartedActivityForResult().intent;
			shadowOf(form).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(spoken))));
		}
		assertTrue(file(PermitTrans.FILE).contains("APPROVED:1234567:LT1"));
		assertEquals("INVALID, TRY AGAIN", text(form, R.id.TextViewPermit));
	}

	@Test
	public void downloadedPermitsAreUsedBeforeTheServer() throws Exception {
		pairDevices(true);
		MainMenu menu = signIn();
		// The download stores the permit list in DEMO.A, the client's name with an A suffix.
		shadowOf(menu).clickMenuItem(R.id.mnu_dlpermits);
		assertTrue(file("DEMO.A").contains("7654321:LT2"));
		// From here on, with the server stopped, every answer can only come from the downloaded
		// file.
		server.stop();
		menu.findViewById(R.id.btnsdr).performClick();
		PermitForm form = next(menu, PermitForm.class);
		check(form, "12345678");
		assertShown(form, "#12345678 WRONG LOT LT2", Color.YELLOW);
		check(form, "1234567");
		assertShown(form, "#1234567 VALID @ LT1", Color.GREEN);
		form.findViewById(R.id.buttonPrint).performClick();
		printed();
		String receipt = written(form.tmpBTSocket);
		assertTrue(receipt, receipt.contains("Receipt: 1234567") && receipt.contains("Tender: SDR"));
		assertShown(form, "#1234567 VALID @ LT1", Color.GREEN);
		check(form, "7654321");
		assertShown(form, "#7654321 WRONG LOT LT2", Color.YELLOW);
	}

	@Test
	public void keyboardStillTypesWhenTheHardKeyboardHides() {
		PermitForm form = openPermits();
		Configuration config = new Configuration(form.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		// Only the hard-keyboard flag changes; typing afterwards must still reach the permit
		// field.
		form.onConfigurationChanged(config);
		type(form, "12");
		assertEquals("12", text(form, R.id.editTextPermit));
	}

	@Test
	public void permitLookupMatchesTheWholePermit() {
		HTTPFileTransfer.WriteFile("X.A", "1234567:LT2\n123456:LT1\n", context);
		// The whole permit before the colon must match: 123456 passes over 1234567:LT2 and finds
		// its own line, 12345 matches neither, and a missing file also gives NIF.
		assertEquals("123456:LT1", SearchData.FindRecordLine("123456", 7, "X.A", context));
		assertEquals("NIF", SearchData.FindRecordLine("12345", 7, "X.A", context));
		assertEquals("NIF", SearchData.FindRecordLine("123456", 7, "NONE.A", context));
	}
}
