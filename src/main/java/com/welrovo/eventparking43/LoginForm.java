/*
 * Login screen that loads a pipe-separated list of locations, lets the user pick one and checks a
 * password with the server. The raw list is fetched on first creation and cached under
 * LastLocation; a recreated activity reads that cache instead. Two adapters share positions:
 * spinnerArrayAdapter keeps full entries while the spinner shows them without their first 10
 * characters. A valid password stores the username, location code, description and fee, then opens
 * MainMenu through SwitchForm. Error and back paths dismiss StartForm.dialog and re-enable
 * StartForm.contButton so the calling screen is usable again.
 */
package com.welrovo.eventparking43;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginForm extends ActivityGroup {

	/**
	 * Holds the selected full entry, then is cut down to its first 10 characters, the location
	 * code.
	 */
	String CurrentLocation = "";

	ImageButton next;
	/**
	 * Full, uncut entries at the same positions as the spinner's display list; the Next handler
	 * reads the chosen entry from here.
	 */
	ArrayAdapter<String>   spinnerArrayAdapter=null;

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onStart() {

		super.onStart();

	}
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override  
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.loginform); 

		final Spinner spinLocation = (Spinner)findViewById(R.id.spinnerLoc);

		String locations = "";

		if(savedInstanceState == null){
			ReadConfig.ReadCustomLayout(getBaseContext());
			locations = HTTPFileTransfer.GetLocations(WorkingStorage.GetCharVal(Defines.ClientName, getBaseContext()), getBaseContext());
			// On a connection error the calling screen's dialog is dismissed and its button
			// re-enabled, and the return leaves the spinner without an adapter.
			if(locations.startsWith("ERROR CONNECTING")){
				ErrorConnecting();
				StartForm.dialog.dismiss();
				StartForm.contButton.setEnabled(true);
				return;
			}

			WorkingStorage.StoreCharVal(Defines.LastLocation, locations, getBaseContext());
		}else{
			locations = WorkingStorage.GetCharVal(Defines.LastLocation, getBaseContext());
			// Restores the position saved by the spinner's selection listener; if the spinner
			// reports no items, the list is fetched again with the same error handling.
			spinLocation.setSelection((int)WorkingStorage.GetLongVal(Defines.RecordPointer, getBaseContext()));
			if(spinLocation.getCount() <= 0){
				locations = HTTPFileTransfer.GetLocations(WorkingStorage.GetCharVal(Defines.ClientName, getBaseContext()), getBaseContext());
				if(locations.startsWith("ERROR CONNECTING")){
					ErrorConnecting();
					StartForm.dialog.dismiss();
					StartForm.contButton.setEnabled(true);
					return;
				}
			}
		}


		// split takes a regex, so the pipe is escaped; an empty reply still splits into one empty
		// entry.
		spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, locations.split("\\|"));             
		String[] arrLocations = locations.split("\\|");
		// the first 10 characters of each entry hold the location code; only the rest is shown
		for(int x=0; x<arrLocations.length;x++){
			// Entries of 10 characters or fewer keep their text and raise one toast each; longer
			// ones lose the code prefix, so the spinner shows only descriptions.
			if((arrLocations.length > 0) && (arrLocations[x].length() > 10)){
				arrLocations[x] = arrLocations[x].substring(10);
			}else{
				Toast.makeText(getApplicationContext(), "Unable to get Locations", Toast.LENGTH_LONG).show();
			}
		}

		final ArrayAdapter<String>   spinnerArrayAdapterDesc  = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arrLocations);

		spinLocation.setAdapter(spinnerArrayAdapterDesc);



		next = (ImageButton) findViewById(R.id.buttonNext);


		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText password;
				String Url="";
				password = (EditText) findViewById(R.id.editPassword);
				password.setSelectAllOnFocus(true);              
				// The button stays disabled during the blocking request and is re-enabled on both
				// outcomes.
				next.setEnabled(false);
				String validate = password.getText().toString();
				try {
					// Encoding keeps characters such as & or spaces in the password from breaking
					// the query string.
					validate = URLEncoder.encode(validate, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported
				}
				Url = "http://" + WorkingStorage.GetCharVal(Defines.UploadIPAddress, getBaseContext())+ "/../magtek.aspx?function=ValidPassword&password="+ validate +"&client="+ WorkingStorage.GetCharVal(Defines.ClientName, getBaseContext());

				String returnValidation = HTTPFileTransfer.HTTPGetPageContent(Url, getBaseContext());

				// Any reply except the two error strings is taken as the username and stored.
				if((returnValidation.equals("ERR:NOT FOUND")==false) && !returnValidation.equals("ERROR CONNECTING")){
					WorkingStorage.StoreCharVal(Defines.Username,returnValidation, getBaseContext());

					// For an ArrayAdapter the item id equals the position, so this picks the full
					// entry matching the displayed description.
					CurrentLocation = spinnerArrayAdapter.getItem((int)spinLocation.getSelectedItemId());

					String[] arrfiller = CurrentLocation.split(" - ");
					// Worked example: the entry LOT1 plus six spaces then North Lot - 5.00 gives
					// fee 5.0 from the part after the last spaced dash, description North Lot with
					// its trailing space from index 10 to the last dash, and code LOT1 after
					// trimming; a non-numeric tail makes Float.valueOf throw
					// NumberFormatException.
					float arrFees = Float.valueOf(arrfiller[arrfiller.length-1].trim());
					int descLength = CurrentLocation.lastIndexOf("-");	
					String Description = CurrentLocation.substring(10,descLength);

					CurrentLocation = CurrentLocation.substring(0,10);

					WorkingStorage.StoreCharVal(Defines.LastLocation, CurrentLocation.trim(), getBaseContext());
					WorkingStorage.StoreCharVal(Defines.LastLocDesc, Description, getBaseContext());
					WorkingStorage.StoreCharVal(Defines.LastFee, String.valueOf(arrFees), getBaseContext());
					// Each successful login stores CurrentFee as an empty string alongside the new
					// LastFee.
					WorkingStorage.StoreCharVal(Defines.CurrentFee, "", getBaseContext());

					// Tells SwitchForm which screen to open; this activity is not finished here,
					// unlike the startup screen.
					Defines.clsClassName = MainMenu.class;
					next.setEnabled(true);
					Intent myIntent = new Intent(LoginForm.this.getApplicationContext(), SwitchForm.class);
					LoginForm.this.startActivityForResult(myIntent,0);

				}
				else  
				{
					Toast.makeText(getApplicationContext(), "Invalid - Password Not Found OR check Your Connection", Toast.LENGTH_SHORT).show();
					password.requestFocus();
					next.setEnabled(true);
				}


			}

		});
		next.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent me) {
				// Consuming ACTION_DOWN means the click listener runs only through performClick on
				// ACTION_UP; a move just clears the gray tint and lets the event pass on.
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					next.setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
					return true;

				}
				else if (me.getAction() == MotionEvent.ACTION_UP){
					next.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
					next.performClick();
					return true;
				
				}
				else if (me.getAction() == MotionEvent.ACTION_MOVE){
					next.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
					return false;
				}
				return false;
			}
		});

		spinLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				// The saved position is what a recreated activity passes to setSelection.
				WorkingStorage.StoreLongVal(Defines.RecordPointer, spinLocation.getSelectedItemPosition(), getBaseContext());

			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		EditText editTextpw = (EditText)findViewById(R.id.editPassword);
		editTextpw.setOnTouchListener(new View.OnTouchListener() {

			// Hides the system soft keyboard and takes focus, consuming the touch so the field's
			// own touch handling does not run.
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.requestFocus();
				return true;
			}
		});

		Configuration config = getResources().getConfiguration();
		// With the hardware keyboard hidden the screen goes landscape and the numeric custom
		// keyboard is attached but hidden; otherwise it goes portrait with that keyboard visible.
		if(config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			KeyboardView keyboardView;
			keyboardView = (KeyboardView)findViewById(R.id.keyboardView);
			CustomKeyboard.PickAKeyboard(editTextpw,"NUMBERS",getApplicationContext(),keyboardView);
			keyboardView.setVisibility(KeyboardView.INVISIBLE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			KeyboardView keyboardView;
			keyboardView = (KeyboardView)findViewById(R.id.keyboardView);
			CustomKeyboard.PickAKeyboard(editTextpw,"NUMBERS",getApplicationContext(),keyboardView);
			keyboardView.setVisibility(KeyboardView.VISIBLE);
		}

		// StartForm.dialog is dismissed once the form is built, matching the error and back paths.
		StartForm.dialog.dismiss();
		// Keeps the system soft input hidden, leaving the custom keyboard view as the on-screen
		// input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
	/**
	 * Applies the same orientation and visibility rule as onCreate, attaching the numeric keyboard
	 * again only in the portrait branch.
	 */
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged   (newConfig);

		KeyboardView keyboardView;
		keyboardView = (KeyboardView)findViewById(R.id.keyboardView);

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			keyboardView.setVisibility(KeyboardView.INVISIBLE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			EditText editTextpw = (EditText)findViewById(R.id.editPassword);
			KeyboardView keyboardView1;
			keyboardView1 = (KeyboardView)findViewById(R.id.keyboardView);
			CustomKeyboard.PickAKeyboard(editTextpw,"NUMBERS",getApplicationContext(),keyboardView1);
			keyboardView1.setVisibility(KeyboardView.VISIBLE);
		}
	}



	/**
	 * Back re-enables the calling screen's continue button before the default handling runs.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent keyFire){
		if(KeyCode == KeyEvent.KEYCODE_BACK){
			StartForm.dialog.dismiss();
			StartForm.contButton.setEnabled(true);
		}
		return super.onKeyDown(KeyCode, keyFire);

	}
	/**
	 * Shows a cancelable alert whose OK button finishes this activity.
	 */
	private void ErrorConnecting(){
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

		dlgAlert.setMessage("Couldn't get locations, check your data connection and try again.");
		dlgAlert.setTitle("Event Parking");
		dlgAlert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				LoginForm.this.finish();

			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();


	}

}
