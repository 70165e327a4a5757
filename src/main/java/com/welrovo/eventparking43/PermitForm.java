/*
 * Runs a permit check screen where the operator types, scans or speaks a permit number, checks it
 * against a local record file or the server, shows a colour-coded verdict and can print a receipt
 * on a paired Bluetooth printer. Submit, Enter, scan and voice input all end in ValidatePermit,
 * which stores the result under RotateValue and passes it to DisplayResultMessage; the same stored
 * result is redrawn after recreation and after printing. Printing is a chain posted on mHandler in
 * order: Print, mDetectBT, mConnectBT, mPrintThis and then mCloseBT. These steps share tmpBTSocket
 * and BTConnected, and the socket is carried across configuration changes through
 * onRetainNonConfigurationInstance.
 */
package com.welrovo.eventparking43;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

public class PermitForm extends ActivityGroup {
	TextView PermitMessage;
	Button submit;
	/**
	 * Assigned only in Print(), so the printer runnables that write status to it must be reached
	 * through Print().
	 */
	private TextView TextUpdate;

	/**
	 * Receives the messages of the HttpConnection created in ValidatePermit; a what of 1 is
	 * treated as carrying an Exception, whose stack trace is printed.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:
				Exception e = (Exception) msg.obj;
				e.printStackTrace();
				break;
			case 2:
				String result_data = (String) msg.obj;
				new StringTokenizer(result_data, "|");

				break;
			}
		}
	};

	boolean light_flag = false;
	KeyboardView keyboardView = null;
	/**
	 * Set only by ledon(); ledoff() dereferences it, so it may only run after ledon().
	 */
	Camera cam = null;

	/**
	 * Shared by all printer runnables: a non-null socket means a printer connection is already
	 * open, which lets the chain skip scanning and connecting.
	 */
	BluetoothSocket tmpBTSocket = null;
	Boolean BTConnected = false;
	/**
	 * Runs every printer step on the main thread, with each step posting the next after a delay.
	 */
	Handler mHandler = new Handler();
	String message = "";

	/**
	 * First printer step: reuses an open socket, or else reads the printer address from
	 * PRINTER.TXT and checks the device before connecting.
	 */
	private Runnable mDetectBT = new Runnable() {

		public void run() {
			if (tmpBTSocket != null) {
				TextUpdate.setText("Printing Permit...");
				mHandler.postDelayed(mConnectBT, 20); // printer is already
														// setup, move to
														// connect
			} else {

				// Stays empty if the file cannot be read, and the empty address is still passed to
				// ScanDevice.
				String BTAddress = "";

				try {

					FileInputStream in = openFileInput("PRINTER.TXT");

					if (in != null) {

						InputStreamReader tmp = new InputStreamReader(in);
						BufferedReader reader = new BufferedReader(tmp);
						StringBuffer buf = new StringBuffer();
						String str;

						// Each line overwrites the address, so the last line of the file is the
						// one used.
						while ((str = reader.readLine()) != null) {
							buf.append(str + "\n");
							BTAddress = str;
						}

						in.close();

					}

				} catch (Throwable t) {
					Toast.makeText(getApplicationContext(),
							"Ex: " + t.toString(), 2000).show();

				}

				// "SUCCESS" moves on to connect after 20 ms, "Device Not Paired" gets a pairing
				// hint, and any other status string is shown as it is.
				String DevAvailable = CheckBTDevice.ScanDevice(BTAddress,
						getApplicationContext());

				if (DevAvailable.equals("SUCCESS")) {
					TextUpdate.setText("Printing Permit...");
					mHandler.postDelayed(mConnectBT, 20);
				} else if (DevAvailable.equals("Device Not Paired")) {

					TextUpdate.setText("No Paired Printer-use Menu,Pair");

				} else {
					TextUpdate.setText(DevAvailable);
				}
			}
		}
	};

	/**
	 * Second step: with a socket already held it only marks the link as connected and schedules
	 * printing after 1 s, so the block below is skipped; otherwise it opens a new RFCOMM socket to
	 * the address in PRINTER.TXT.
	 */
	Runnable mConnectBT = new Runnable() {

		public void run() {

			if (tmpBTSocket != null) {
				BTConnected = true;
				mHandler.postDelayed(mPrintThis, 1000);
			}

			if (!BTConnected) {

				String BTAddress = "";

				try {

					FileInputStream in = openFileInput("PRINTER.TXT");

					if (in != null) {

						InputStreamReader tmp = new InputStreamReader(in);
						BufferedReader reader = new BufferedReader(tmp);
						StringBuffer buf = new StringBuffer();
						String str;

						while ((str = reader.readLine()) != null) {
							buf.append(str + "\n");
							BTAddress = str;
						}

						in.close();

					}

				} catch (Throwable t) {
					Toast.makeText(getApplicationContext(),
							"Ex: " + t.toString(), 2000).show();

				}
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				UUID MY_UUID = UUID
						.fromString("00001101-0000-1000-8000-00805F9B34FB");
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(BTAddress);
				final BluetoothSocket socket;
				try {
					// If the socket cannot be created the chain stops here, and the status line
					// keeps showing "Printing Permit...".
					socket = InsecureBluetooth
							.createRfcommSocketToServiceRecord(device,
									MY_UUID, true);
				} catch (IOException e1) {

					e1.printStackTrace();
					return;
				}
				// the connect blocks until the printer answers, so it runs off
				// the UI thread; the socket is kept once it is connected
				new Thread() { public void run() {
				try {
					socket.connect();

					// Socket fields and the next post are set back on the UI thread, so the
					// printer runnables, which all run on the main thread, read them from one
					// thread.
					runOnUiThread(new Runnable() { public void run() {
					tmpBTSocket = socket;
					BTConnected = true;
					mHandler.postDelayed(mPrintThis, 1000);
					}});

				} catch (IOException e2) {

					// On a failed connect the socket is closed and the shared fields stay unset,
					// so the next print starts again from detection.
					e2.printStackTrace();
					try {
						socket.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
				}
				}}.start();
			}

		}
	};

	/**
	 * Third step: hands the socket's output stream to ReadLayout with the PLAYOUT.A layout, shows
	 * the status it returns and redraws the stored result.
	 */
	Runnable mPrintThis = new Runnable() {

		public void run() {

			if (BTConnected) {
				OutputStream outputStream = null;
				try {
					outputStream = tmpBTSocket.getOutputStream();

				} catch (IOException e) {
					e.printStackTrace();
				}

				message = ReadLayout.PrintReceipt("PLAYOUT.A",
						getApplicationContext(), outputStream, false);
				Toast.makeText(getApplicationContext(), message,
						2000).show();

				DisplayResultMessage(WorkingStorage.GetCharVal(Defines.RotateValue,
						getBaseContext()));
			}

			// Checked even when nothing was printed; unless KeepPrinterOpen is "YES", the socket
			// is closed 5 s later.
			if (!WorkingStorage.GetCharVal(Defines.KeepPrinterOpen, getApplicationContext())
					.equals("YES")) {
				mHandler.postDelayed(mCloseBT, 5000);
			}
		}
	};

	/**
	 * Closes the socket and clears both shared fields. This runnable is posted from mPrintThis
	 * only when KeepPrinterOpen is not "YES", so the MainMenu branch is reached only when it was
	 * posted from the back key.
	 */
	Runnable mCloseBT = new Runnable() {

		public void run() {

			if (BTConnected) {
				try {
					tmpBTSocket.close();
					tmpBTSocket = null;
					BTConnected = false;
					if (WorkingStorage.GetCharVal(Defines.KeepPrinterOpen,
							getApplicationContext()).equals("YES")) {

						Intent myIntent = new Intent(getApplicationContext(),
								MainMenu.class);
						startActivityForResult(myIntent, 0);
						finish();

					}

				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		}
	};

	/**
	 * Reattaches the numeric keyboard each time the screen becomes visible; keyboardView has
	 * already been set by onCreate at this point.
	 */
	@Override
	protected void onStart() {

		EditText editTextPermit = (EditText) findViewById(R.id.editTextPermit);

		CustomKeyboard.PickAKeyboard(editTextPermit, "NUMBERS",
				getApplicationContext(), keyboardView);

		super.onStart();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.permitform);

		EditText editTextPermit = (EditText) findViewById(R.id.editTextPermit);
		// Hides any system keyboard and consumes the touch, so the EditText's own touch handling
		// does not run and only the on-screen numeric keyboard is used.
		editTextPermit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				v.requestFocus();

				return true;

			}
		});

		// Gets back a socket kept across a configuration change, so a later print skips detection
		// and connecting.
		tmpBTSocket = (BluetoothSocket) getLastNonConfigurationInstance();

		if (tmpBTSocket != null) {
			Toast.makeText(getApplicationContext(), "BT should be open",
					2000).show();
		}

		// determine if keyboard is open or how to present

		Configuration config = getResources().getConfiguration();

		// With a hardware keyboard exposed the screen goes to landscape and hides the on-screen
		// keys; otherwise it goes to portrait and shows them.
		if (config.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			keyboardView = (KeyboardView) findViewById(R.id.keyboardView);

			CustomKeyboard.PickAKeyboard(editTextPermit, "NUMBERS",
					getApplicationContext(), keyboardView);

			keyboardView.setVisibility(View.INVISIBLE);
		} else {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			keyboardView = (KeyboardView) findViewById(R.id.keyboardView);

			CustomKeyboard.PickAKeyboard(editTextPermit, "NUMBERS",
					getApplicationContext(), keyboardView);

			keyboardView.setVisibility(View.VISIBLE);

		}

		// The same LastLocation value is sent as the location when the permit is validated.
		String Location = WorkingStorage.GetCharVal(Defines.LastLocation, getBaseContext());

		TextView EnterPermit = (TextView) findViewById(R.id.tvEnterPermit);
		EnterPermit.setText("Enter Permit (Working "
				+ Location.trim() + "):");

		EditText permit = (EditText) findViewById(R.id.editTextPermit);
		permit.setSelectAllOnFocus(true);
		permit.setText("");
		permit.setWidth(300);

		final Button print = (Button) findViewById(R.id.buttonPrint);

		// The button also acts as "Allow" after a WRONG LOC result, because DisplayResultMessage
		// changes its text. A saved printer file is required in both modes.
		print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				File file = new File(getFilesDir(), "PRINTER.TXT");

				if (file.exists()) {

					if (print.getText().equals("Allow")) {

						EditText permit = (EditText) findViewById(R.id.editTextPermit);

						String Permit = permit.getText().toString();

						// Allow sends the location OVERRIDE, and its reply replaces the stored
						// result that gets redrawn and printed.
						String Url = "http://"
								+ WorkingStorage.GetCharVal(Defines.UploadIPAddress,
										getBaseContext()) + "/../magtek.aspx?function=AuthorizeSDR&permit="
								+ encodeQueryValue(Permit) + "&loc=OVERRIDE";

						String postResult = HTTPFileTransfer
								.HTTPGetPageContent(Url,
										getApplicationContext());
						WorkingStorage.StoreCharVal(Defines.RotateValue, postResult, getBaseContext());

						DisplayResultMessage(postResult);

						// The override is logged with ":ALLOWED" appended, except when the reply
						// is "ERROR CONNECTING".
						if (!postResult.equals("ERROR CONNECTING"))
						PermitTrans.WriteTransaction((postResult + ":ALLOWED"),
								"SDR", getApplicationContext()); // override an
																	// SDR that
																	// is wrong
																	// loc

					}
					// In both button modes, printing starts only if AllowSDRPrint is "Y".
					if (WorkingStorage.GetCharVal(Defines.AllowSDRPrint,
							getApplicationContext()).equals("Y")) {
						Print();
					}
				} else {

					PermitMessage = (TextView) findViewById(R.id.TextViewPermit);
					PermitMessage.setText("No Paired Printer-use Menu,Pair");
				}

			}
		});

		// voice activity
		ImageButton btnVoice = (ImageButton) findViewById(R.id.button_voice);
		btnVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				PackageManager pm = getPackageManager();
				// The recognizer is launched only when some activity can handle the intent;
				// otherwise the tap does nothing.
				List<ResolveInfo> activities = pm.queryIntentActivities(
						new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
						0);
				if (activities.size() != 0) {
					startVoiceRecognitionActivity();
				}
			}
		});

		// On a fresh start the message is cleared and the print button hidden. On recreation the
		// stored result is redrawn, which also restores the button's text and visibility.
		if (savedInstanceState == null) {

			TextView PermitMessage = (TextView) findViewById(R.id.TextViewPermit);

			PermitMessage.setText("");
			print.setVisibility(View.INVISIBLE);

		} else {
			DisplayResultMessage(WorkingStorage.GetCharVal(Defines.RotateValue,
					getBaseContext()));
		}

		permit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release of Enter triggers submit, and it is consumed so the field
				// does not act on it.
				if ((event.getAction() == KeyEvent.ACTION_UP)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					Button submit = (Button) findViewById(R.id.buttonSubmit);
					submit.performClick();// on enter

					return true;
				}
				return false;
			}
		});

		final Button scan = (Button) findViewById(R.id.buttonScan);

		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The scanned code comes back through onActivityResult.
				final IntentIntegrator integrator = new IntentIntegrator(
						PermitForm.this);
				integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);

			}
		});

		submit = (Button) findViewById(R.id.buttonSubmit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EditText permit = (EditText) findViewById(R.id.editTextPermit);

				// An empty field is ignored.
				if (permit.length() > 0) {

					ValidatePermit(permit.getText().toString(),
							WorkingStorage.GetCharVal(Defines.LastLocation, getBaseContext())
									.trim());

				}
			}
		});

		Button clear = (Button) findViewById(R.id.buttonClear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText permit = (EditText) findViewById(R.id.editTextPermit);
				permit.setText("");

			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	
	/**
	 * Back with an open socket schedules the close 1 s later, and that close may open MainMenu;
	 * without a socket the activity finishes. In both cases the superclass still gets the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	    	if (tmpBTSocket != null) {
				mHandler.postDelayed(mCloseBT, 1000); 
			} else {
				finish();
			}
	    	
	    
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Keeps the open socket alive through a configuration change; with no socket this defers to
	 * the superclass.
	 */
	public Object onRetainNonConfigurationInstance() {

		if (tmpBTSocket != null) {
			return tmpBTSocket;
		} else {
			return super.onRetainNonConfigurationInstance();
		}
	}

	/**
	 * Android calls this only for configuration changes the activity declares it handles; the
	 * landscape branch reuses the keyboardView found in onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			keyboardView.setVisibility(View.INVISIBLE);

		} else if (newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			EditText editTextpw = (EditText) findViewById(R.id.editTextPermit);

			keyboardView = (KeyboardView) findViewById(R.id.keyboardView);

			CustomKeyboard.PickAKeyboard(editTextpw, "NUMBERS",
					getApplicationContext(), keyboardView);

			keyboardView.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Request code of the voice intent; a scan result is handled only when its request code
	 * differs from this one.
	 */
	private static final int VOICE_REQUEST_CODE = 0;

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);

		if (requestCode != VOICE_REQUEST_CODE && scanResult != null) {

			if (scanResult.getContents() != null) {

				String barcode = scanResult.getContents().trim();

				// Length trimming happens in order, and no step runs twice. A 7-digit code drops
				// one digit, so "1234567" becomes "123456". An 8-digit code drops two for ORLANDO
				// or one for TAMPA and is kept whole for other clients. A 9-digit code drops two
				// and ends at 7 without being trimmed again, because the 7-digit check has already
				// run.
				if (barcode.length() == 7) {

					barcode = barcode.substring(0, barcode.length() - 1); // strip
																			// off
																			// last
																			// digit
				}

				// 8 digit: Orlando strips the last two, Tampa the last one
				if (barcode.length() == 8
						&& WorkingStorage.GetCharVal(Defines.ClientName, getBaseContext())
								.equals("ORLANDO")) {
					barcode = barcode.substring(0, barcode.length() - 2);
				}

				if (barcode.length() == 8
						&& WorkingStorage.GetCharVal(Defines.ClientName, getBaseContext())
								.equals("TAMPA")) {
					barcode = barcode.substring(0, barcode.length() - 1);
				}

				if (barcode.length() == 9) {

					barcode = barcode.substring(0, barcode.length() - 2); // strip
																			// off
																			// last
																			// two
																			// digits
				}

				ValidatePermit(
						barcode,
						WorkingStorage.GetCharVal(Defines.LastLocation, getBaseContext())
								.trim()); // automatically calls validation on scan

			}
		}

		// Only the first recognition match is used. A numeric match is submitted; anything else
		// leaves an error message with the text in the field.
		if (requestCode == VOICE_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = intent
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			EditText editTextPermit = (EditText) findViewById(R.id.editTextPermit);

			editTextPermit.setText(matches.get(0));

			if (isNumeric(editTextPermit.getText().toString())) {

				submit.performClick();

			} else {
				PermitMessage = (TextView) findViewById(R.id.TextViewPermit);

				PermitMessage.setText("INVALID, TRY AGAIN");

				editTextPermit.setSelectAllOnFocus(true);

			}

		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Accepts anything Double.parseDouble accepts, so "12.5", "1e3", "NaN" and "Infinity" all
	 * count as numeric. Null throws NullPointerException rather than returning false.
	 */
	public static boolean isNumeric(String str) {
		boolean isnumeric = false;
		try {
			Double.parseDouble(str);
			isnumeric = true;
		} catch (NumberFormatException nfe) {
		}
		return isnumeric;
	}

	/**
	 * Puts the permit in the field, looks it up in the local "<ClientName>.A" file, and builds a
	 * colon-separated verdict, which it stores, logs and returns. "NIF" means no local record, and
	 * then the server reply is used as the verdict.
	 */
	private String ValidatePermit(String Permit, String Loc) {
		
		String result;

		EditText permit = (EditText) findViewById(R.id.editTextPermit);
		permit.setText(Permit);

		TextView PermitMessage = (TextView) findViewById(R.id.TextViewPermit);
		PermitMessage.setBackgroundColor(Color.WHITE);
		PermitMessage.setText("Checking Permit...");

		String searchResult = SearchData.FindRecordLine(Permit, 7,
				(WorkingStorage.GetCharVal(Defines.ClientName, getBaseContext()) + ".A"),
				getApplicationContext()); // if the permit is found already

		if (searchResult.equals("NIF")) {
		   
			String Url = "http://"
					+ WorkingStorage.GetCharVal(Defines.UploadIPAddress, getBaseContext()) + "/../magtek.aspx?function=AuthorizeSDR&permit="
					+ encodeQueryValue(Permit) + "&loc=" + encodeQueryValue(Loc);

			// The reply string becomes the result as is, including "ERROR CONNECTING", which
			// DisplayResultMessage handles.
			result = HTTPFileTransfer.HTTPGetPageContent(Url, getBaseContext());

			DisplayResultMessage(result);

		} else {
			// The local record needs at least two colon fields; field 1 is compared with the
			// location. For example, "X:B" with location "B" gives "APPROVED:X:B", and with
			// location "C" gives "WRONG LOC:X:B".
			String[] arrResult = searchResult.split(":");

			if (arrResult[1].equals(Loc)) {
				result = "APPROVED" + ":" + arrResult[0] + ":" + arrResult[1];
			} else {
				result = "WRONG LOC" + ":" + arrResult[0] + ":" + arrResult[1];
			}

			DisplayResultMessage(result);

			// background check with the server

			String URLString = "http://"
					+ WorkingStorage.GetCharVal(Defines.UploadIPAddress, getBaseContext()) + "/../magtek.aspx?function=AuthorizeSDR&permit="
					+ encodeQueryValue(Permit) + "&loc=" + encodeQueryValue(Loc);

			// The server is still asked, but its reply goes to handler; the local verdict is the
			// one stored and logged.
			HttpConnection http = new HttpConnection(handler);
			http.get(URLString);

		}
		// RotateValue is what gets redrawn after recreation and after a receipt prints.
		WorkingStorage.StoreCharVal(Defines.RotateValue, result, getBaseContext());
		WorkingStorage.StoreCharVal(Defines.LastPermit, Permit, getBaseContext());
		WorkingStorage.StoreCharVal(Defines.LastTenderType, "SDR", getBaseContext());

		// A connection failure is shown but not written as a transaction.
		if (!result.equals("ERROR CONNECTING")) {
			PermitTrans.WriteTransaction(result, "SDR", getApplicationContext());
		}

		return result;

	}

	/**
	 * Encodes one query value as UTF-8, so "12 34" becomes "12+34" and "&" becomes "%26". Java
	 * always supports UTF-8, so the RuntimeException path does not occur in practice.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Picks the display by the first colon field. For example, "DECLINED:123" shows red "#123
	 * INVALID" and "APPROVED:123:B" shows green "#123 VALID @ B". Each branch reads fields by
	 * index, so a shorter result throws. An unknown first field leaves the message as it was.
	 */
	private void DisplayResultMessage(String result) {

		TextView PermitMessage = (TextView) findViewById(R.id.TextViewPermit);

		String[] arrResult = result.split(":");

		if (arrResult[0].equals("DECLINED")) {
			PermitMessage.setBackgroundColor(Color.RED);
			PermitMessage.setTextColor(Color.BLACK);
			PermitMessage.setText("#" + arrResult[1] + " INVALID");

			Button btnPrint = (Button) findViewById(R.id.buttonPrint);
			btnPrint.setText("Print Receipt");
			
			findViewById(R.id.buttonPrint).setVisibility(View.INVISIBLE);
		}

		if (arrResult[0].equals("APPROVED")) {
			PermitMessage.setBackgroundColor(Color.GREEN);
			PermitMessage.setTextColor(Color.BLACK);
			PermitMessage.setText("#" + arrResult[1] + " VALID @ "
					+ arrResult[2]);

			Button btnPrint = (Button) findViewById(R.id.buttonPrint);
			btnPrint.setText("Print Receipt");

			// The receipt button appears only when AllowSDRPrint is "Y".
			if (WorkingStorage.GetCharVal(Defines.AllowSDRPrint, getApplicationContext())
					.equals("Y")) {
				findViewById(R.id.buttonPrint).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.buttonPrint).setVisibility(View.INVISIBLE);
			}
		}

		// The length check keeps substring from throwing on short first fields. Any first field
		// that starts with "PREVIOUSLY USED" matches, and this branch reads field 3, so it needs
		// at least four fields.
		if (arrResult[0].length() >= 15) {
			if (arrResult[0].substring(0, 15).equals("PREVIOUSLY USED")) {

				String[] arrAdditional = result.split(":");

				PermitMessage.setBackgroundColor(Color.YELLOW);
				PermitMessage.setTextColor(Color.BLACK);
				PermitMessage.setText("#" + arrAdditional[1]
						+ " ALREADY USED @ " + arrAdditional[3]);

				Button btnPrint = (Button) findViewById(R.id.buttonPrint);
				btnPrint.setText("Print Receipt");
				
				findViewById(R.id.buttonPrint).setVisibility(View.INVISIBLE);
			}
		}

		if (arrResult[0].equals("WRONG LOC")) {
			PermitMessage.setBackgroundColor(Color.YELLOW);
			PermitMessage.setTextColor(Color.BLACK);
			PermitMessage.setText("#" + arrResult[1] + " WRONG LOT "
					+ arrResult[2]);

			Button btnPrint = (Button) findViewById(R.id.buttonPrint);
			// This exact text is what the print button's listener checks to send the OVERRIDE
			// request.
			btnPrint.setText("Allow");
			
			findViewById(R.id.buttonPrint).setVisibility(View.VISIBLE);

		}

		if (arrResult[0].equals("ERROR CONNECTING")) {
			PermitMessage.setBackgroundColor(Color.MAGENTA);
			PermitMessage.setTextColor(Color.BLACK);
			PermitMessage.setText("UNABLE TO CONNECT, TRY AGAIN");
		}

		// After any result the permit text is focused and fully selected, so the next number typed
		// replaces it.
		EditText editText1 = (EditText) findViewById(R.id.editTextPermit);
		editText1.requestFocus();
		WorkingStorage.StoreCharVal(Defines.ClearExitBoxVal, "CLEAR", getApplicationContext());
		EditText permit = (EditText) findViewById(R.id.editTextPermit);
		permit.selectAll();

	}

	/**
	 * Opens the camera and switches on torch mode; cam stays open until ledoff releases it.
	 */
	void ledon() {
		cam = android.hardware.Camera.open();
		android.hardware.Camera.Parameters params = cam.getParameters();
		params.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_TORCH);
		cam.setParameters(params);
		cam.startPreview();
	}

	void ledoff() {

		cam.stopPreview();
		cam.release();
	}

	/**
	 * Starts the printer chain; the status line it sets is the view the later steps update.
	 */
	private void Print() {

		TextUpdate = (TextView) findViewById(R.id.TextViewPermit);
		TextUpdate.setText("Detecting Printer...");
		mHandler.postDelayed(mDetectBT, 100);

	}

	public ProgressDialog dialog = null;

	/**
	 * The recognizer's result comes back to onActivityResult under VOICE_REQUEST_CODE.
	 */
	private void startVoiceRecognitionActivity() {

		dialog = new ProgressDialog(this);
		dialog.setMessage("Checking...");
		dialog.setCancelable(false);

		// Fire an intent to start the speech recognition activity.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Permit Number...");
		startActivityForResult(intent, VOICE_REQUEST_CODE);
	}

	
	/**
	 * Returns "ERROR" when the file is missing or opening fails; an empty file gives "". A read
	 * error partway through returns the lines read so far.
	 */
	public String ReturnFileContents(String fileName) {

		String ReturnString = "ERROR";

		if (SystemIOFile.exists(fileName)) {

			try {

				FileInputStream in = openFileInput(fileName);

				if (in != null) {

					InputStreamReader tmp = new InputStreamReader(in);
					BufferedReader reader = new BufferedReader(tmp);
					StringBuilder sb = new StringBuilder();
					String str;

					try {

						// lines are joined with \r\n
						while ((str = reader.readLine()) != null) {
							sb.append(str + "\r\n");
						}

					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					ReturnString = sb.toString();

				}

			} catch (Throwable t) {

				Toast.makeText(getApplicationContext(),
						"Ex: " + t.toString(), 2000).show();

			}
		}

		return ReturnString;
	}
}
