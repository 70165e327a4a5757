package com.welrovo.eventparking43;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The calls to the operator's server and the update site. */
public class HTTPFileTransfer {

	public static final String ERROR_CONNECTING = "ERROR CONNECTING";

	/** The body of the page, or ERROR CONNECTING when it can't be had. */
	public static String HTTPGetPageContent(String url, Context context) {
		try {
			return GetPage(url);
		} catch (IOException e) {
			return ERROR_CONNECTING;
		}
	}

	static String GetPage(String url) throws IOException {
		// callers may leave spaces in the query; the request line must carry them encoded
		HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8").trim();
		} finally {
			conn.disconnect();
		}
	}

	static String ServerUrl(String function, Context context) {
		return "http://" + WorkingStorage.GetCharVal(Defines.UploadIPAddress, context) + "/../magtek.aspx?function=" + function;
	}

	static String Encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The server's answer to a call about a client. */
	static String ClientPage(String function, String client, Context context) {
		return HTTPGetPageContent(ServerUrl(function, context) + "&client=" + Encode(client), context);
	}

	/** True when the server knows this phone. */
	public static boolean GetValidation(Context context) {
		String phone = WorkingStorage.GetCharVal(Defines.PhoneNumberVal, context);
		return HTTPGetPageContent(ServerUrl("Validate", context) + "&phone=" + Encode(phone), context).equals("VALID");
	}

	/** The client's lots, joined by |: a 10 character lot code, the description, " - " and the fee. */
	public static String GetLocations(String client, Context context) {
		return ClientPage("GetLocations", client, context);
	}

	/** The client's alternate prices, in the shape of GetLocations. */
	public static String GetAltPriceLocations(String client, Context context) {
		return ClientPage("GetAltPrices", client, context);
	}

	/** Saves the client's permits as <client>.A, where PermitForm looks before asking the server. */
	public static boolean DownloadPermits(Context context) {
		String client = WorkingStorage.GetCharVal(Defines.ClientName, context);
		String permits = ClientPage("GetPermits", client, context);
		if (permits.startsWith("ERR"))
			return false;
		return WriteFile(client + ".A", permits, context);
	}

	static boolean WriteFile(String name, String text, Context context) {
		try {
			OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(name, 0), "UTF-8");
			out.write(text);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
