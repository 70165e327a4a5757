/*
 * Gives a 10 millisecond vibration through the vibrator service of the passed context.
 */
package com.welrovo.eventparking43;

import android.app.ActivityGroup;
import android.content.Context;
import android.os.Vibrator;

public class CustomVibrate  extends ActivityGroup{

	public static void VibrateButton(Context dan){
        Vibrator v = (Vibrator) dan.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(10 );

	}

}
