/*
 * Records each transaction twice: WriteLocalFile appends a pipe-separated line to TRANS.TXT in
 * private storage and returns the fee it wrote, and WriteTransaction then sends the same type,
 * result and fee, with the client and lot, to the server's PostTrans call. The fee is computed
 * once by Fee from the stored settings, so the file and the server get the same value. The
 * server's answer is ignored, so the local line stays whether or not the post succeeds.
 */
package com.welrovo.eventparking43;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The record of each transaction: a line in TRANS.TXT, which Totals reads, also posted to the server. */
public class PermitTrans {

	public static final String FILE = "TRANS.TXT";
	/**
	 * Totals parses the first field of each line with this pattern, so lines written under another
	 * pattern would no longer be read.
	 */
	public static final String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss";

	/** The fee of a sale: the alternate price when one is picked and allowed, else the lot's fee; 0 for other types. */
	static String Fee(String type, Context context) {
		if (!type.equals("CASH") && !type.equals("CREDIT"))
			return "0.00";
		String fee = WorkingStorage.GetCharVal(Defines.LastFee, context);
		// The alternate price is used only when both CurrentFee is set and AltPrice is "Y".
		if (!WorkingStorage.GetCharVal(Defines.CurrentFee, context).equals("")
				&& WorkingStorage.GetCharVal(Defines.AltPrice, context).equals("Y"))
			fee = WorkingStorage.GetCharVal(Defines.CurrentFee, context);
		try {
			// A fee of "5" is written as "5.00"; an empty or non-numeric fee throws and gives
			// "0.00".
			return new DecimalFormat("0.00").format(Float.valueOf(fee));
		} catch (NumberFormatException e) {
			return "0.00";
		}
	}

	/** Appends the line: time|type|result|fee|lot|user. */
	public static String WriteLocalFile(String result, String type, Context context) {
		String fee = Fee(type, context);
		String line = new SimpleDateFormat(DATE_FORMAT).format(new Date()) + "|" + type + "|" + result + "|" + fee
				+ "|" + WorkingStorage.GetCharVal(Defines.LastLocation, context).trim()
				+ "|" + WorkingStorage.GetCharVal(Defines.Username, context) + "\n";
		try {
			// MODE_APPEND keeps earlier lines; a write failure is only printed and the fee is
			// still returned.
			OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(FILE, Context.MODE_APPEND), "UTF-8");
			out.write(line);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fee;
	}

	public static void WriteTransaction(String result, String type, Context context) {
		String fee = WriteLocalFile(result, type, context);
		HTTPFileTransfer.HTTPGetPageContent(HTTPFileTransfer.ServerUrl("PostTrans", context)
				+ "&type=" + HTTPFileTransfer.Encode(type)
				+ "&result=" + HTTPFileTransfer.Encode(result)
				+ "&fee=" + fee
				+ "&client=" + HTTPFileTransfer.Encode(WorkingStorage.GetCharVal(Defines.ClientName, context).trim())
				+ "&lot=" + HTTPFileTransfer.Encode(WorkingStorage.GetCharVal(Defines.LastLocation, context).trim()), context);
	}
}
