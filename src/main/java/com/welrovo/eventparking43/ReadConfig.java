package com.welrovo.eventparking43;

import android.content.Context;

/** The unit's settings and receipt layout from the server; what is kept stays when the server can't be reached. */
public class ReadConfig {

	public static void ReadCustomLayout(Context context) {
		String phone = WorkingStorage.GetCharVal(Defines.PhoneNumberVal, context);
		String config = HTTPFileTransfer.HTTPGetPageContent(HTTPFileTransfer.ServerUrl("GetConfig", context)
				+ "&phone=" + HTTPFileTransfer.Encode(phone), context);
		for (String line : config.split("\n")) {
			int equals = line.indexOf('=');
			if (equals > 0)
				WorkingStorage.StoreCharVal(line.substring(0, equals).trim(), line.substring(equals + 1).trim(), context);
		}

		String client = WorkingStorage.GetCharVal(Defines.ClientName, context);
		String layout = HTTPFileTransfer.ClientPage("GetLayout", client, context);
		if (!layout.startsWith("ERR"))
			HTTPFileTransfer.WriteFile("PLAYOUT.A", layout, context);
	}
}
