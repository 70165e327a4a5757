/*
 * Startup screen: it asks an update server for the newest version number and offers a store update
 * when that number is higher than the installed versionCode. Moving on goes through SwitchForm,
 * with Defines.clsClassName set to StartForm, and only when HTTPFileTransfer.GetValidation returns
 * true. When validation fails, phone number and address fields, an OK button and a flashlight
 * toggle appear; OK stores the entries and retries validation. The camera opened by ledon stays in
 * cam until ledoff releases it.
 */
package com.welrovo.eventparking43;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.OutputStreamWriter;
import java.util.Random;

public class EventParking43 extends ActivityGroup {
	EditText Pet;
	EditText Aet;
	Camera cam = null;
	ToggleButton tb;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Random random = new Random();
		// nextInt(96)+32 yields 32 to 127, so the query value changes between launches; a draw of
		// 0 gives bla=32.
		String WoNum = String.valueOf(random.nextInt(96)+32);
		String aversion = HTTPFileTransfer.HTTPGetPageContent("http://updates.example/EventParking/Updates/aversion.a?bla="+ WoNum, getBaseContext());
		PackageInfo manager = null;
		// Stays 0 when the reply is not an integer, so the update prompt below is skipped for any
		// nonnegative versionCode.
		int latestversion = 0;
		try{
			latestversion = Integer.parseInt(aversion);
		}catch(NumberFormatException nfe){
			System.out.println("Unable to verify version " + nfe);
		}

		try {
			manager = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException nfe) {
			// this should never happen for a package on the device...
			System.out.println("Package name not found" + nfe);
		}
		WorkingStorage.StoreCharVal(Defines.VersionNumberVal, String.valueOf(manager.versionCode), getBaseContext());

		// Both buttons go to dialogClickListener, which decides whether to leave for the store or
		// continue.
		if(latestversion > manager.versionCode){
			new AlertDialog.Builder(this).setMessage("A new version is available..Open Market for update?").setPositiveButton("Yes",
					dialogClickListener).setNegativeButton("Not now", dialogClickListener).show();
		}
		try{
			OutputStreamWriter out =
					new OutputStreamWriter(openFileOutput("sam.txt", MODE_PRIVATE));
			out.write("sam the man");
			out.close();
		} catch (Throwable t) {
			Toast.makeText(this, "Ex: " + t.toString(), 2000).show();        }


		ReadConfig.ReadCustomLayout(getBaseContext());	

		Pet = (EditText) findViewById(R.id.editPhText);
		Pet.setVisibility(EditText.INVISIBLE);
		Aet = (EditText) findViewById(R.id.editIPText);
		Aet.setVisibility(EditText.INVISIBLE);
		final TextView lbl = (TextView) findViewById(R.id.textView1);
		lbl.setVisibility(TextView.INVISIBLE);

		SendVitals.GetPhoneNumber(getBaseContext());
		SendVitals.UpdateVitals("BEGIN",getBaseContext());
		final Button ok = (Button)findViewById(R.id.buttonPh); 
		ok.setVisibility(Button.INVISIBLE);
		ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Both entries are saved before GetValidation runs again, so a failed attempt
				// still keeps what was typed.
				WorkingStorage.StoreCharVal(Defines.PhoneNumberVal, Pet.getText().toString(), getBaseContext());
				WorkingStorage.StoreCharVal(Defines.UploadIPAddress,Aet.getText().toString(), getBaseContext());
				if(HTTPFileTransfer.GetValidation(getBaseContext())==true){
					Defines.clsClassName = StartForm.class;
					Intent myIntent = new Intent(EventParking43.this.getApplicationContext(), SwitchForm.class);
					EventParking43.this.startActivityForResult(myIntent,0);
					finish();
				}

			}
		});
		// When a newer version exists this branch is skipped, and moving on waits for the dialog's
		// Not now button.
		if(latestversion<=manager.versionCode){
			if(HTTPFileTransfer.GetValidation(getBaseContext())==true){
				Defines.clsClassName = StartForm.class;
				Intent myIntent = new Intent(EventParking43.this.getApplicationContext(), SwitchForm.class);
				EventParking43.this.startActivityForResult(myIntent,0);
				finish();
			}
		}
		// GetValidation is called a further time here; a false result shows the setup fields and
		// fills the phone number from storage.
		if(HTTPFileTransfer.GetValidation(getBaseContext())==false){
			Pet.setVisibility(EditText.VISIBLE);
			Pet.setText(WorkingStorage.GetCharVal(Defines.PhoneNumberVal, getBaseContext()));	
			Aet.setVisibility(EditText.VISIBLE);
			ok.setVisibility(Button.VISIBLE);
			lbl.setVisibility(TextView.VISIBLE);

			tb = (ToggleButton)findViewById(R.id.toggleButton); 
			tb.setOnClickListener(new View.OnClickListener()
			{   
				public void onClick(View v)
				{   	Boolean   HasFlashlight;
				Toast   t;

				HasFlashlight = getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

				if(HasFlashlight)
				{   
					// The label is compared with the exact strings ON and OFF; any other label
					// leaves the flash alone, though the toast still shows.
					if(tb.getText().toString().equals("ON"))
					{   
						ledon();
					}
					if(tb.getText().toString().equals("OFF"))
					{   
						ledoff();
					}
				}
				t = Toast.makeText(getBaseContext(), "Light is "+tb.getText().toString(), Toast.LENGTH_LONG);
				t.show();
				}
			});

		}       
		// Passing 0 for both animations switches screens without a transition.
		overridePendingTransition(0,0); 
	}
	/**
	 * Opens the camera, sets torch flash mode and starts preview, keeping the camera in cam for
	 * ledoff.
	 */
	void ledon()
	{   
		cam = Camera.open();
		Camera.Parameters   params;
		params= cam.getParameters();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		cam.setParameters(params);
		cam.startPreview();
	}

	/**
	 * Needs a prior ledon, since it stops and releases the camera held in cam.
	 */
	void ledoff()
	{   
		cam.stopPreview();
		cam.release();
	}

	@Override
	protected void onDestroy() {
		// cam is set only by ledon, which only the toggle's listener calls, so tb is assigned
		// whenever cam is non-null.
		if (cam != null && tb.isChecked())
			ledoff();
		super.onDestroy();
	}

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes opens the store page for this package and closes this screen; Not now continues
			// exactly as the startup path does when validation succeeds.
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
				startActivity(intent);
				EventParking43.this.finish();

				break;

			case DialogInterface.BUTTON_NEGATIVE:
				if(HTTPFileTransfer.GetValidation(getBaseContext())==true){

					Defines.clsClassName = StartForm.class;
					Intent myIntent = new Intent(EventParking43.this.getApplicationContext(), SwitchForm.class);
					EventParking43.this.startActivityForResult(myIntent,0);
					finish(); 
				}
				break;
			}
		}

	};
}
