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

	/** The text printed last, kept beside the layout for a reprint. */
	static final String LAST = ".LAST";

	/** Writes the receipt to the printer's stream and answers a message to show; a reprint sends the last one again. */
	public static String PrintReceipt(String layout, Context context, OutputStream stream, Boolean reprint) {
		String receipt = reprint ? Read(layout + LAST, context, false) : null;
		if (receipt == null)
			receipt = Read(layout, context, true);
		if (receipt == null)
			return "No receipt layout, log in again to get it";
		if (stream == null)
			return "Printer not connected";
		try {
			stream.write(((reprint ? "*** REPRINT ***\r\n" : "") + receipt + "\r\n\r\n").getBytes("UTF-8"));
			stream.flush();
		} catch (IOException e) {
			return "Print failed: " + e.getMessage();
		}
		if (!reprint) {
			HTTPFileTransfer.WriteFile(layout + LAST, receipt, context);
			// an alternate price is for one sale
			WorkingStorage.StoreCharVal(Defines.CurrentFee, "", context);
			WorkingStorage.StoreCharVal(Defines.CurrentLoc, "", context);
		}
		return reprint ? "Receipt reprinted" : "Receipt printed";
	}

	/** The file's lines, each ended by CR LF and filled in when asked; null when it can't be read. */
	static String Read(String file, Context context, boolean fill) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				text.append(fill ? FillIn(line, context) : line).append("\r\n");
			reader.close();
		} catch (IOException e) {
			return null;
		}
		return text.toString();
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
