/*
 * Keeps one RFCOMM connection to a reader and reports each step to a Handler. connect closes any
 * current socket, reports STATE_CONNECTING and opens the new socket on its own thread; on success
 * it stores the socket, reports STATE_CONNECTED and the device name, then reads on that same
 * thread until the stream ends. Every state change goes through setState, so the handler sees each
 * transition in order. The service's monitor guards mState and mSocket, which the UI's calls and
 * the connect thread share.
 */
package com.welrovo.eventparking43;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The connection to a Bluetooth card reader: what it reads goes to the handler as MESSAGE_READ,
 * with MESSAGE_STATE_CHANGE, MESSAGE_DEVICE_NAME and MESSAGE_TOAST as Credit's handler reads them.
 */
public class BluetoothChatService {

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler mHandler;
	private int mState = STATE_NONE;
	/**
	 * The live connection's socket, null when there is none; Read compares its own socket to this
	 * to tell a lost link from one that was replaced or closed on purpose.
	 */
	private BluetoothSocket mSocket = null;
	/** True while a connect is blocked waiting for the device. */
	public volatile boolean mbStateBlocking = false;

	public BluetoothChatService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state, arg2 is unused at -1.
		mHandler.obtainMessage(Credit.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/** Ready to connect: drops any connection. */
	public synchronized void start() {
		close();
		setState(STATE_LISTEN);
	}

	public synchronized void stop() {
		close();
		setState(STATE_NONE);
	}

	public synchronized void connect(final BluetoothDevice device, int requestCode) {
		close();
		setState(STATE_CONNECTING);
		new Thread() {
			public void run() {
				BluetoothSocket socket;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// Set just before the blocking connect and cleared on both the failure and the
					// success path.
					mbStateBlocking = true;
					socket.connect();
				} catch (IOException e) {
					mbStateBlocking = false;
					Toast("Unable to connect device");
					setState(STATE_LISTEN);
					return;
				}
				mbStateBlocking = false;
				// The socket and the CONNECTED state are set together under the lock, so a
				// concurrent stop or connect sees both or neither.
				synchronized (BluetoothChatService.this) {
					mSocket = socket;
					setState(STATE_CONNECTED);
				}
				Message msg = mHandler.obtainMessage(Credit.MESSAGE_DEVICE_NAME);
				Bundle bundle = new Bundle();
				bundle.putString(Credit.DEVICE_NAME, device.getName());
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				// Reading runs on the connect thread, so that thread lives as long as the
				// connection.
				Read(socket);
			}
		}.start();
	}

	private void Read(BluetoothSocket socket) {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int bytes;
			// Each read is sent as a clone, because the next read overwrites buffer while the
			// handler may still hold the message.
			while ((bytes = in.read(buffer)) > 0)
				mHandler.obtainMessage(Credit.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
		} catch (IOException e) {
			// closed or lost
		}
		synchronized (this) {
			// Only the current socket reports a loss; after stop, start or a new connect, mSocket
			// is null or another socket, so nothing is shown.
			if (mSocket == socket) {
				close();
				Toast("Device connection was lost");
				setState(STATE_LISTEN);
			}
		}
	}

	/**
	 * Closing the socket makes the blocked read in Read end, and because mSocket is then null that
	 * thread stays quiet.
	 */
	private synchronized void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSocket = null;
		}
	}

	private void Toast(String text) {
		Message msg = mHandler.obtainMessage(Credit.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Credit.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
