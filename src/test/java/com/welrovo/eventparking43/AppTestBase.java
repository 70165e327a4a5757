package com.welrovo.eventparking43;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import operator.OperatorServer;

/** The server stand-in on a free port, a registered phone pointed at it, and the app's screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String PHONE = "5550100";
	static final String PRINTER = "00:11:22:33:44:55";
	static final String READER = "00:11:22:33:44:66";

	OperatorServer server;
	Context context;
	final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws IOException {
		server = new OperatorServer("stubs/operator/operator-data.txt").listen(0);
		context = RuntimeEnvironment.getApplication();
		set(Defines.UploadIPAddress, "127.0.0.1:" + server.port());
		set(Defines.PhoneNumberVal, PHONE);
	}

	@After
	public void stopAll() {
		for (ActivityController<?> screen : screens) {
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		server.stop();
	}

	void set(String key, String value) {
		WorkingStorage.StoreCharVal(key, value, context);
	}

	String get(String key) {
		return WorkingStorage.GetCharVal(key, context);
	}

	<T extends Activity> T build(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		screens.add(screen);
		return screen.setup().get();
	}

	/** The screen that from opened, through SwitchForm as the app goes. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent.getComponent().getClassName().equals(SwitchForm.class.getName()))
			return next(build(SwitchForm.class, intent), type);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return build(type, intent);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for what a background thread posts, then runs it. */
	static void settle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets a print run: the printer found, connected off the UI thread, then sent the receipt. */
	static void printed() {
		idle(200);
		settle(200);
		idle(1100);
	}

	/** Waits up to a second while the menu connects to the printer, which it does off the UI thread. */
	static void awaitPrinter(MainMenu menu) {
		for (int i = 0; i < 50 && menu.CurrentPrinterStatus == 2; i++)
			settle(20);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Presses keys on the screen's on-screen keyboard; \b is delete, \n enter. */
	static void type(Activity screen, String keys) {
		KeyboardView keyboard = (KeyboardView) screen.findViewById(R.id.keyboardView);
		KeyboardView.OnKeyboardActionListener listener = ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
		for (char key : keys.toCharArray())
			listener.onKey(key == '\b' ? android.inputmethodservice.Keyboard.KEYCODE_DELETE : key, null);
	}

	/** Answers the password dialog of the main menu. */
	static void enterPassword(String password) {
		android.app.AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) prompt.findViewById(R.id.pswd_dialog_text_entry)).setText(password);
		prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	LoginForm openSignIn() {
		StartForm start = build(StartForm.class, null);
		start.findViewById(R.id.buttonContinue).performClick();
		return next(start, LoginForm.class);
	}

	MainMenu signIn() {
		LoginForm login = openSignIn();
		type(login, "1234");
		login.findViewById(R.id.buttonNext).performClick();
		MainMenu menu = next(login, MainMenu.class);
		idle(300);
		awaitPrinter(menu);
		return menu;
	}

	/** Printer and reader paired, and the printer chosen as UnitNumberForm chooses it. */
	void pairDevices(boolean choosePrinter) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		for (String[] device : new String[][] {{PRINTER, "PRN1"}, {READER, "RDR1"}}) {
			BluetoothDevice paired = adapter.getRemoteDevice(device[0]);
			shadowOf(paired).setName(device[1]);
			shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
			bonded.add(paired);
		}
		shadowOf(adapter).setBondedDevices(bonded);
		if (choosePrinter)
			HTTPFileTransfer.WriteFile("PRINTER.TXT", "PRN1\n" + PRINTER + "\n", context);
	}

	/** What the app has written to a Bluetooth socket so far. */
	static String written(android.bluetooth.BluetoothSocket socket) throws IOException {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (sink.available() > 0)
			out.write(sink.read());
		return out.toString("UTF-8");
	}

	String file(String name) throws IOException {
		InputStream in = context.openFileInput(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0)
			out.write(b);
		in.close();
		return out.toString("UTF-8");
	}
}
