/*
 * Start screen: Continue disables itself, shows a Loading dialog and reaches LoginForm through
 * SwitchForm, which opens whatever class Defines.clsClassName names.
 */
package com.welrovo.eventparking43;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** The start screen: Continue opens the sign-in screen; that screen dismisses the dialog and enables Continue again. */
public class StartForm extends ActivityGroup {

	/**
	 * Static so the next screen can reach the dialog and the button.
	 */
	public static ProgressDialog dialog = null;
	public static Button contButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startform);
		dialog = new ProgressDialog(this);
		dialog.setMessage("Loading...");
		contButton = (Button) findViewById(R.id.buttonContinue);
		contButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contButton.setEnabled(false);
				dialog.show();
				// Must be set before startActivity, because SwitchForm reads it in its onCreate.
				Defines.clsClassName = LoginForm.class;
				startActivity(new Intent(getApplicationContext(), SwitchForm.class));
			}
		});
	}
}
