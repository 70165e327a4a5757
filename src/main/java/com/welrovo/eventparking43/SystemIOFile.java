/*
 * Tells whether a file path exists, using java.io.File.
 */
package com.welrovo.eventparking43;

import java.io.File;

public class SystemIOFile {

	public static boolean exists(String fileName) {
		return new File(fileName).exists();
	}
}
