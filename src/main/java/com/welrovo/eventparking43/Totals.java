/*
 * Shows a count and a fee sum per transaction type from TRANS.TXT. Report takes the reset time
 * from settings, reads each line, skips lines before that time, groups by the type field and adds
 * the fee field, then formats one line per type.
 */
package com.welrovo.eventparking43;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The totals screen: count and amount per tender since the last reset. */
public class Totals extends ActivityGroup {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.totals);
		((TextView) findViewById(R.id.textTotals)).setText(Report());
	}

	String Report() {
		SimpleDateFormat df = new SimpleDateFormat(PermitTrans.DATE_FORMAT);
		String reset = WorkingStorage.GetCharVal(Defines.LastTotalsReset, getApplicationContext());
		// Null means no cutoff: all lines count, as when no reset was stored or it does not parse.
		Date since = null;
		try {
			if (!reset.equals(""))
				since = df.parse(reset);
		} catch (ParseException e) {
			since = null;
		}
		// LinkedHashMap keeps the types in the order they first appear in the file.
		Map<String, double[]> totals = new LinkedHashMap<String, double[]>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(PermitTrans.FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\\|");
				try {
					// Lines with fewer than four fields are skipped; before is strict, so a line
					// stamped exactly at the reset time still counts.
					if (fields.length < 4 || (since != null && df.parse(fields[0]).before(since)))
						continue;
					double[] total = totals.get(fields[1]);
					if (total == null)
						totals.put(fields[1], total = new double[2]);
					total[0]++;
					// Two lines of type CASH with fees 5.00 and 3.50 give count 2 and sum 8.5,
					// printed as "CASH: 2  $8.50".
					total[1] += Double.parseDouble(fields[3]);
				} catch (ParseException e) {
					// not a transaction line
				} catch (NumberFormatException e) {
					// not a transaction line
				}
			}
			reader.close();
		} catch (IOException e) {
			// no transactions yet
		}
		DecimalFormat dec = new DecimalFormat("0.00");
		StringBuilder report = new StringBuilder("Totals since " + (since == null ? "the first sale" : reset) + "\n");
		for (Map.Entry<String, double[]> total : totals.entrySet())
			report.append(total.getKey()).append(": ").append((int) total.getValue()[0])
					.append("  $").append(dec.format(total.getValue()[1])).append("\n");
		return report.toString();
	}
}
