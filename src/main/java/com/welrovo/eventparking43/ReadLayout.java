package com.welrovo.eventparking43;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prints a receipt from its layout file: each [key] is that setting, [DATE] the time. */
public class ReadLayout {

	private static final Pattern FIELD = Pattern.compile("\\[(\\w+)\\]");

	/** Writes the receipt to the printer's stream and answers a message to show. */
	public static String PrintReceipt(String layout, Context context, OutputStream stream, Boolean reprint) {
		StringBuilder text = new StringBuilder();
		if (reprint)
			text.append("*** REPRINT ***\r\n");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(layout), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				text.append(FillIn(line, context)).append("\r\n");
			reader.close();
		} catch (IOException e) {
			return "No receipt layout, log in again to get it";
		}
		if (stream == null)
			return "Printer not connected";
		try {
			stream.write(text.append("\r\n\r\n").toString().getBytes("UTF-8"));
			stream.flush();
		} catch (IOException e) {
			return "Print failed: " + e.getMessage();
		}
		if (!reprint) {
			// an alternate price is for one sale
			WorkingStorage.StoreCharVal(Defines.CurrentFee, "", context);
			WorkingStorage.StoreCharVal(Defines.CurrentLoc, "", context);
		}
		return reprint ? "Receipt reprinted" : "Receipt printed";
	}

	static String FillIn(String line, Context context) {
		Matcher field = FIELD.matcher(line);
		StringBuffer filled = new StringBuffer();
		while (field.find()) {
			String value = field.group(1).equals("DATE")
					? new SimpleDateFormat(PermitTrans.DATE_FORMAT).format(new Date())
					: WorkingStorage.GetCharVal(field.group(1), context);
			field.appendReplacement(filled, Matcher.quoteReplacement(value));
		}
		return field.appendTail(filled).toString();
	}
}
