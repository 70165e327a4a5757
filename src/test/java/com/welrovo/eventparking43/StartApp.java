/*
 * Launches the app under Robolectric against a running OperatorServer and prints the first
 * screen's visible views for a quick look. print walks the view tree depth first. It skips an
 * invisible view with all its children and prints a line only for a view with an app resource id
 * or a TextView, indenting two spaces per level.
 */
package com.welrovo.eventparking43;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import operator.OperatorServer;

/**
 * The app's start under Robolectric: the server stand-in listens on 127.0.0.1:9090, the server address
 * setting points there, and the launcher starts as Android starts it; its first screen is printed.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		OperatorServer server = new OperatorServer("stubs/operator/operator-data.txt").listen(9090);
		try {
			Context context = RuntimeEnvironment.getApplication();
			WorkingStorage.StoreCharVal(Defines.UploadIPAddress, "127.0.0.1:" + server.port(), context);
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The launcher class comes from the package's launch intent, so the test starts
			// whichever activity is declared as launcher.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView(), "");
		} finally {
			server.stop();
		}
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only ids whose top byte is 0x7f, the app's own package, are looked up by name; any other
		// id prints as blank so getResourceEntryName is never asked for it.
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (!id.isEmpty() || !text.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
