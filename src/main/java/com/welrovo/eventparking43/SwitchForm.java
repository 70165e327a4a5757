package com.welrovo.eventparking43;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

/** Opens the screen named in Defines.clsClassName, handing on the extras it got, and leaves. */
public class SwitchForm extends ActivityGroup {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent next = new Intent(getApplicationContext(), Defines.clsClassName);
		if (getIntent().getExtras() != null)
			next.putExtras(getIntent().getExtras());
		startActivity(next);
		finish();
	}
}
