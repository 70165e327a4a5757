package com.welrovo.eventparking43;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/** The phone's vitals: its number and model, sent to the server with a status. */
public class SendVitals {

	/** Reads the phone's number and model; the number fills the phone setting when none is set yet. */
	public static void GetPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		if (number != null && number.length() > 0
				&& WorkingStorage.GetCharVal(Defines.PhoneNumberVal, context).equals(""))
			WorkingStorage.StoreCharVal(Defines.PhoneNumberVal, number, context);
		WorkingStorage.StoreCharVal(Defines.PhoneModelVal, Build.MODEL, context);
	}

	public static void UpdateVitals(String status, Context context) {
		String url = HTTPFileTransfer.ServerUrl("Vitals", context)
				+ "&phone=" + HTTPFileTransfer.Encode(WorkingStorage.GetCharVal(Defines.PhoneNumberVal, context))
				+ "&model=" + HTTPFileTransfer.Encode(WorkingStorage.GetCharVal(Defines.PhoneModelVal, context))
				+ "&version=" + HTTPFileTransfer.Encode(WorkingStorage.GetCharVal(Defines.VersionNumberVal, context))
				+ "&status=" + HTTPFileTransfer.Encode(status);
		HTTPFileTransfer.HTTPGetPageContent(url, context);
	}
}
