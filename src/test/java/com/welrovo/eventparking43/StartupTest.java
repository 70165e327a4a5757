/*
 * Drives the launcher activity. It checks the update offer when the server reports a newer
 * version, the phone and server-address form for an unregistered phone, the torch switch, keeping
 * settings when the server can't be reached, and the start-up vitals report. launch builds the
 * launcher from the package's launch intent, as Android starts it, and each test reads the result
 * through dialogs, toasts, stored settings or the server.
 */
package com.welrovo.eventparking43;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppTestBase {

	EventParking43 launch() {
		return build(EventParking43.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	@Test
	public void newerVersionOffersTheMarketOrGoesOn() throws Exception {
		server.listen(80); // updates.example is this machine (src/test/resources/hosts)
		EventParking43 first = launch();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version is available..Open Market for update?", shadowOf(offer).getMessage());
		// Accepting the offer opens the app's store page instead of going on.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("http://market.android.com/details?id=com.welrovo.eventparking43",
				shadowOf(first).getNextStartedActivity().getDataString());

		EventParking43 second = launch();
		// On a second launch, declining the offer leads on to the start screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		next(second, StartForm.class);
	}

	@Test
	public void knownPhoneIsRegisteredAndUnknownStays() {
		set(Defines.PhoneNumberVal, "");
		String address = get(Defines.UploadIPAddress);
		set(Defines.UploadIPAddress, "");
		EventParking43 screen = launch();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.editPhText).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.toggleButton).getVisibility());

		((EditText) screen.findViewById(R.id.editPhText)).setText("5559999");
		((EditText) screen.findViewById(R.id.editIPText)).setText(address);
		screen.findViewById(R.id.buttonPh).performClick();
		// An unknown number starts no screen.
		assertNull(shadowOf(screen).getNextStartedActivity());

		((EditText) screen.findViewById(R.id.editPhText)).setText(PHONE);
		// A known number stores both the number and the typed address, then opens the start
		// screen.
		screen.findViewById(R.id.buttonPh).performClick();
		assertEquals(PHONE, get(Defines.PhoneNumberVal));
		assertEquals(address, get(Defines.UploadIPAddress));
		next(screen, StartForm.class);
	}

	@Test
	public void lightSwitchDrivesTheTorch() {
		set(Defines.PhoneNumberVal, "");
		// The camera-flash feature is declared so the switch can open the camera at all.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		EventParking43 screen = launch();
		screen.findViewById(R.id.toggleButton).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, screen.cam.getParameters().getFlashMode());
		assertEquals("Light is ON", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.toggleButton).performClick();
		// Turning the light off releases the camera.
		assertTrue(shadowOf(screen.cam).isReleased());
		assertEquals("Light is OFF", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.toggleButton).performClick();
		// The third press turns the light on again; destroying the screen must release the camera
		// as well.
		screens.get(0).pause().stop().destroy();
		assertTrue(shadowOf(screen.cam).isReleased());
	}

	@Test
	public void settingsAndLayoutStayWhenTheServerCantBeReached() throws Exception {
		ReadConfig.ReadCustomLayout(context);
		assertEquals("DEMO", get(Defines.ClientName));
		assertEquals("Y", get(Defines.AllowSDRPrint));
		// With the server stopped, the settings and PLAYOUT.A read before are kept.
		server.stop();
		ReadConfig.ReadCustomLayout(context);
		assertEquals("DEMO", get(Defines.ClientName));
		assertTrue(file("PLAYOUT.A").startsWith("EVENT PARKING"));
	}

	@Test
	public void startSendsVitalsWithThePhonesNumberAndModel() {
		set(Defines.PhoneNumberVal, "");
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setLine1Number(PHONE);
		launch();
		// The vitals line is the device model, 1 and BEGIN, stored under the phone's own line
		// number.
		assertEquals(Build.MODEL + "|1|BEGIN", server.vitals.get(PHONE));
	}
}
