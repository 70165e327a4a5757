/*
 * Follows the path from the start screen into the main menu and back out. Tests cover the Continue
 * button's loading dialog and choosing a lot and password. They also cover a wrong password or
 * unreachable server, and a log-out that needs a second password and clears the stored user and
 * lot.
 */
package com.welrovo.eventparking43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SignInTest extends AppTestBase {

	@Test
	public void continueShowsLoadingAndBackEnablesItAgain() {
		StartForm start = build(StartForm.class, null);
		start.findViewById(R.id.buttonContinue).performClick();
		// Continue disables itself and shows a loading dialog, both static on StartForm, until the
		// sign-in screen opens; Back there enables it again.
		assertFalse(StartForm.contButton.isEnabled());
		assertTrue(StartForm.dialog.isShowing());
		LoginForm login = next(start, LoginForm.class);
		assertFalse(StartForm.dialog.isShowing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(StartForm.contButton.isEnabled());
	}

	@Test
	public void knownPasswordStoresTheLotAndOpensTheMainMenu() {
		LoginForm login = openSignIn();
		Spinner lots = (Spinner) login.findViewById(R.id.spinnerLoc);
		// The server lists two lots; picking the second stores its code, description and fee.
		assertEquals(2, lots.getCount());
		assertEquals("North Lot - 10.00", lots.getItemAtPosition(0));
		lots.setSelection(1);
		// The backspace removes the fifth digit, so 1234 is what is submitted.
		type(login, "12345\b");
		assertEquals("1234", ((EditText) login.findViewById(R.id.editPassword)).getText().toString());
		login.findViewById(R.id.buttonNext).performClick();
		assertEquals("Pat Smith", get(Defines.Username));
		assertEquals("LT2", get(Defines.LastLocation));
		// The stored description keeps its trailing space.
		assertEquals("South Lot ", get(Defines.LastLocDesc));
		assertEquals("15.0", get(Defines.LastFee));
		next(login, MainMenu.class);
	}

	@Test
	public void wrongPasswordOrNoServerIsTold() {
		LoginForm login = openSignIn();
		type(login, "999");
		login.findViewById(R.id.buttonNext).performClick();
		assertEquals("Invalid - Password Not Found OR check Your Connection", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// With the server stopped, loading lots fails with an error dialog and Continue stays
		// enabled for another try.
		server.stop();
		openSignIn();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Couldn't get locations, check your data connection and try again.", shadowOf(error).getMessage());
		assertTrue(StartForm.contButton.isEnabled());
	}

	@Test
	public void logOutClearsUserAndLotAndReturnsToSignIn() {
		LoginForm login = openSignIn();
		type(login, "1234");
		login.findViewById(R.id.buttonNext).performClick();
		MainMenu menu = next(login, MainMenu.class);
		shadowOf(menu).clickMenuItem(R.id.menu_back);
		enterPassword("1");
		// A wrong password keeps the menu open and its card reader still swiping, read through its
		// field by reflection.
		assertFalse(menu.isFinishing());
		Object reader = ReflectionHelpers.getField(menu, "myUniMagReader");
		assertTrue(ReflectionHelpers.<Boolean>getField(reader, "swiping"));
		shadowOf(menu).clickMenuItem(R.id.menu_back);
		enterPassword("252629");
		assertEquals("", get(Defines.Username));
		assertEquals("", get(Defines.LastLocation));
		// Logging out finishes the menu but not the sign-in screen beneath it.
		assertTrue(menu.isFinishing());
		assertFalse(login.isFinishing());
	}
}
