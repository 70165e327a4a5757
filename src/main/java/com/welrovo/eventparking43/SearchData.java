package com.welrovo.eventparking43;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Looks up a record in a file of the app's files folder. */
public class SearchData {

	/**
	 * The line whose key field (the whole text before the first ':') is key,
	 * or NIF when the file holds none or can't be read. Width, the callers' key length, no longer cuts the
	 * field: a cut field let a longer permit match a shorter key.
	 */
	public static String FindRecordLine(String key, int width, String fileName, Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.split(":")[0].trim().equals(key.trim()))
						return line.trim();
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// no downloaded list
		}
		return "NIF";
	}
}
