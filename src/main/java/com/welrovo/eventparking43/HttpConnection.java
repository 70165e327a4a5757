package com.welrovo.eventparking43;

import android.os.Handler;

import java.io.IOException;

/** A page fetched in the background: the handler gets what=2 with the body, or what=1 with the exception. */
public class HttpConnection {

	private final Handler handler;

	public HttpConnection(Handler handler) {
		this.handler = handler;
	}

	public void get(final String url) {
		new Thread() {
			public void run() {
				try {
					handler.sendMessage(handler.obtainMessage(2, HTTPFileTransfer.GetPage(url)));
				} catch (IOException e) {
					handler.sendMessage(handler.obtainMessage(1, e));
				}
			}
		}.start();
	}
}
