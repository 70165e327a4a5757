/*
 * Reads card swipes from a Bluetooth card reader, sends the card data and fee to a server for
 * authorization, and on approval prints a receipt on a Bluetooth printer and then finishes. Reader
 * bytes reach mHandler as MESSAGE_READ and are collected by QueueMessage until a carriage return.
 * ProcessMessage passes them to mMTSCRA, and a worker thread checks them before
 * mUIUpdateProcessCardResults runs ValidateCardData on the main thread. Two 500 ms timers share
 * the status and tick fields: one refreshes the status colour, the other retries the reader
 * connection. Printing is a chain of runnables on mpHandler: mDetectBT, mConnectBT, mPrintThis and
 * then mCloseBT.
 */
package com.welrovo.eventparking43;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Extends ActivityGroup, so any work here runs on the main thread unless it is wrapped in a Thread
 * or a TimerTask.
 */
public class Credit extends ActivityGroup 
{

		private TextView mTitleStausTextView;
		private TextView mAppStatusTextView;
		private EditText mCardDataEditText;
		private ImageButton mClearImageButton;
		private ImageButton btnContinue;
		
		
		private MagTekSCRA mMTSCRA;
		
		public static final String PARTIAL_AUTH_INDICATOR = "1";
		/**
		 * Counts 500 ms ticks of the status timer. The two status handlers reset it to 0, so the
		 * timer recolours the status only after about one second with no other status update.
		 */
		private long mLongTimerInterval;
		/**
		 * Counts 500 ms ticks of the connect timer. A connection check runs once it reaches
		 * AUTO_CONNECT_INTERVAL (2), which is about once a second.
		 */
		private long mLongConnectTickCount;

		/**
		 * Holds reader text that has arrived but is not yet complete, meaning it does not yet end
		 * in '\r'.
		 */
		private String mStringCardDataBuffer;
		private String mStringProcessCardResult;
		
		public static final int STATUS_IDLE = 1;
		public static final int STATUS_PROCESSCARD = 2;
		/**
		 * STATUS_IDLE lets QueueMessage accept reader data. STATUS_PROCESSCARD is set by the
		 * worker thread while a swipe is checked, and any data arriving then is discarded.
		 */
		private int mIntCurrentStatus;
		/**
		 * Mirrors the last connection state that mHandler received, and is read by the status
		 * timer.
		 */
		private int mIntCurrDeviceStatus;
		private static final int AUTO_CONNECT_INTERVAL = 2;
		/**
		 * When true, the connect timer keeps trying to reach mBluetoothDevice. mHandler clears it
		 * once the state becomes STATE_CONNECTED.
		 */
		private Boolean mBooleanBTConnect;
		
		private BluetoothAdapter mBluetoothAdapter = null;
		private BluetoothDevice mBluetoothDevice = null;
		private BluetoothChatService mChatService = null;    // Member object for the chat services
		private String mConnectedDeviceName = null;
		
	    /**
	     * Counts consecutive connect-timer checks that found the service in STATE_CONNECTING while
	     * blocking.
	     */
	    private long mConnectRetryCounter = 0;
		/**
		 * Kept apart from the values 1 to 5 used by the chat service messages. Only
		 * GUIUpdateHandler receives it.
		 */
		private static final int MESSAGE_UPDATE_GUI = 6;
		
		// Message types sent from the BluetoothChatService Handler
		public static final int MESSAGE_STATE_CHANGE = 1;
		public static final int MESSAGE_READ = 2;
		public static final int MESSAGE_WRITE = 3;
		public static final int MESSAGE_DEVICE_NAME = 4;
		public static final int MESSAGE_TOAST = 5;

		// Key names received from the BluetoothChatService Handler
		public static final String DEVICE_NAME = "device_name";
		public static final String TOAST = "toast";

		// Intent request codes
		private static final int REQUEST_CONNECT_DEVICE = 1;
		private static final int REQUEST_ENABLE_BT = 2;
		private static final int REQUEST_AUTO_CONNECT_DEVICE = 4;
		private static final int REQUEST_CONNECT_DEVICE_WITH_RETRY = 5;
		

		/**
		 * Built on the main thread when the activity is constructed, so runnables posted to it
		 * from the worker thread run on the main thread.
		 */
		final Handler mUIProcessCardHandler = new Handler();
		boolean light_flag = false;

	
		@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.creditform);
		mTitleStausTextView = (TextView) findViewById(R.id.textview_title_status);
		mAppStatusTextView = (TextView) findViewById(R.id.textview_app_status);
		mCardDataEditText = (EditText) findViewById(R.id.edittext_carddata);
		mClearImageButton = (ImageButton) findViewById(R.id.imagebutton_clear);
		btnContinue = (ImageButton) findViewById(R.id.btn_continue);
		// Restores the continue button's visibility from onSaveInstanceState, so a declined result
		// still offers Continue after the activity is recreated.
		if (savedInstanceState != null){
			super.onRestoreInstanceState(savedInstanceState);
			// restore the continue button's saved visibility
			btnContinue.setVisibility(savedInstanceState.getInt("btnContinueVisible"));
			
			
		}else {
			// Kept hidden on a fresh start; ValidateCardData shows it only after a non-approved
			// reply.
			btnContinue.setVisibility(View.INVISIBLE);
		}
		mLongTimerInterval = 0;
		mIntCurrDeviceStatus = BluetoothChatService.STATE_NONE;
		// Must come before InitializeData, which calls mMTSCRA.clearCardData().
		mMTSCRA = new MagTekSCRA();
		InitializeData();
		
		mClearImageButton.setOnClickListener(
   	   			new View.OnClickListener()
   	   			{
   	   				public void onClick(View view)
   	   				{
   	   					clearAll();
   	   				}
   	   			}
   	  );
		
		
		 // Runs on a Timer thread. SetStatus forwards through handlers, so every view change still
		 // happens on the main thread.
		 Timer tTimer = new Timer();
	 	// This timer is used to update the device status
         tTimerTask = new TimerTask() {
        	 public void run() {
        			  if (mIntCurrDeviceStatus == BluetoothChatService.STATE_CONNECTED){
        				  // At 500 ms per tick, a value of 2 means about one second has passed
        				  // since the last status update reset the counter.
        				  if(mLongTimerInterval >= 2){
        					  if(mIntCurrDeviceStatus == BluetoothChatService.STATE_CONNECTED){
        						  if(mIntCurrentStatus == STATUS_IDLE){
        							  // StatusTextUpdateHandler leaves the text unchanged for
        							  // status_default, so this only turns the background green
        							  // and resets the counter.
        							  SetStatus(R.string.status_default, Color.GREEN);
        						  }
        					  }else{
        					  SetStatus(R.string.status_default, Color.RED);
        					  }
        					  mLongTimerInterval = 0;
        				    
        				  }
        			  }else if(mIntCurrentStatus == STATUS_IDLE){
       					  // When not connected and idle, the status goes red on every tick. That
       					  // resets mLongTimerInterval, so the increment below brings it only back
       					  // to 1.
       					  SetStatus(R.string.status_default, Color.RED);
       				  }
        			  mLongTimerInterval++;
          }
            };
            // First run is immediate, then every 500 ms.
            tTimer.scheduleAtFixedRate(tTimerTask,0,500);

            GUIUpdateTimerHandler = new Handler();
            // Removing any pending copy first keeps a single OnTimerGUIUpdate chain running. That
            // chain re-posts itself every 50 ms.
            GUIUpdateTimerHandler.removeCallbacks(OnTimerGUIUpdate);
            GUIUpdateTimerHandler.postDelayed(OnTimerGUIUpdate, 100);

            // Bluetooth connection
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    		if (mBluetoothAdapter == null) 
    		{
    			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
    			// Without an adapter the activity ends at once, still returning RESULT_OK.
    			setResult(Activity.RESULT_OK);
    			finish();
    		}
    		else 
    		{
    			mBooleanBTConnect = false;

    			// Setup the connection check timer task
    			Timer tBTConnectTimer = new Timer();
    			// Every second tick (about 1 s), while a connection is wanted and a device and
    			// service exist, an idle or listening service is told to connect, and a connecting
    			// service adds to the retry count.
    			tBTConnectTimerTask = new TimerTask() {
    				public void run() 
    				{
    					mLongConnectTickCount++;
    					if (mLongConnectTickCount >= AUTO_CONNECT_INTERVAL) 
    					{
    						mLongConnectTickCount = 0;
    						if (mBooleanBTConnect == true) 
    						{
    							if (mBluetoothDevice != null) 
    							{
    								if (mChatService != null) 
    								{
    									int intState = mChatService.getState();
    									switch (intState) 
    									{
    										case BluetoothChatService.STATE_NONE:
    										case BluetoothChatService.STATE_LISTEN:
    											mChatService.connect(mBluetoothDevice, REQUEST_CONNECT_DEVICE_WITH_RETRY);
    											break;
    										case BluetoothChatService.STATE_CONNECTING:
    										{
    											mConnectRetryCounter++;	

    											// after too many retries, restart the adapter and leave
    											if (mBluetoothAdapter != null){
    												boolean status = mBluetoothAdapter.isEnabled();

    												// After more than 10 blocking checks (about 10 s)
    												// with the adapter enabled, the adapter is switched
    												// off and on, the service is stopped, and the
    												// activity finishes.
    												if ((mConnectRetryCounter > 10) & status == true){
    													mBluetoothAdapter.disable();
    													mBluetoothAdapter.enable();
    													mChatService.stop();
    													finish();
    												}
    											}

    											// A non-blocking connect attempt clears the count,
    											// so only consecutive blocking checks reach the
    											// limit.
    											if (mChatService.mbStateBlocking == false){
    												mConnectRetryCounter = 0;
    											}
    											break;
    										}
    									}
    								}
    							}
    						}
    						mLongConnectTickCount = 0;
    					}
    				}
    			};
    			tBTConnectTimer.scheduleAtFixedRate(tBTConnectTimerTask,0,500);

    			if (mBluetoothAdapter != null) 
    			{   				
    					// The address is the second line of READER.TXT. The device is set only for
    					// a valid address; with a null device the connect task does nothing, even
    					// though the flag is set.
    					String address = GetReaderAddress();
    					if (BluetoothAdapter.checkBluetoothAddress(address))
    					mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
    					mBooleanBTConnect = true;
    					// Starting at the interval lets the very next tick, which raises the count
    					// to 3, try to connect without waiting a full second.
    					mLongConnectTickCount = AUTO_CONNECT_INTERVAL;
    			}
    		}
        
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle paramsavedInstanceState)
	{
		// Saved so onCreate can restore the continue button after recreation.
		paramsavedInstanceState.putInt("btnContinueVisible", btnContinue.getVisibility());
		super.onSaveInstanceState(paramsavedInstanceState);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// If BT is not on, enable it and wait until it is
		if (mBluetoothAdapter != null) 
		{
			if (!mBluetoothAdapter.isEnabled()) 
			{
				// enable() returns before the adapter is on, so a background thread polls it once
				// a second instead of blocking the main thread.
				mBluetoothAdapter.enable();				
				// waiting for Bluetooth to come on would hold the UI thread, so it is done beside it
				new Thread() { public void run() {
				while(true)
				{
					if (mBluetoothAdapter.isEnabled() == false)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException pException)
						{
							pException.printStackTrace();
						}
					}
					else
					{
						break;
					}
				}
				// setupChat builds the service with mHandler, so it is done back on the main
				// thread. The null check keeps a second service from being made.
				runOnUiThread(new Runnable() { public void run() {
				// Then set up the chat session
				if (mChatService == null) 
				{ 
					setupChat(); 
				}
				}});
				}}.start();

			}
			else 
			{
				// Otherwise, set up the chat session
				if (mChatService == null) 
				{ 
					setupChat(); 
				}
			}
		}

	}

	@Override
	public synchronized void onResume() 
	{
		super.onResume();
		// If the adapter was still being switched on, mChatService is still null here and start is
		// left to the later setupChat path.
		if (mChatService != null) 
		{
			// Only if the state is none do we know that we haven't started already
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) 
			{
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}
	}
	
	/**
	 * The service reports state changes, reads and toasts through mHandler, which processes them
	 * on the main thread.
	 */
	private void setupChat() 
	{
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);
	}

	@Override
	public synchronized void onPause() 
	{
		super.onPause();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Cancels both timer tasks and the 50 ms callback chain so none of them touch this
		// activity after destruction; the chat service is stopped too.
		tTimerTask.cancel();
		GUIUpdateTimerHandler.removeCallbacks(OnTimerGUIUpdate);
		if (tBTConnectTimerTask != null){
			tBTConnectTimerTask.cancel();
		}
		if(mChatService != null){
			mChatService.stop();
		}
	}
	
	/**
	 * Discards raw reader text not yet handed to mMTSCRA.
	 */
	private void ClearMessageBuffer()
	{
		mStringCardDataBuffer = "";
	}
	
	/**
	 * Clears the parsed card fields held by mMTSCRA.
	 */
	private void ClearCardDataBuffer()
	{
		mMTSCRA.clearCardData();
	}
	
	private void ClearData()
	{
		// Empties the result text that the worker thread passes to the main thread.
		mStringProcessCardResult= "";
	}
	
	private void ClearScreen()
	{
		mCardDataEditText.setText("");
	}
	
	private void DisplayMessage(String lpstrTitle, String lpstrMessage)
	{
		// Cannot be dismissed by the back key; only OK closes it, and it has no click action.
		AlertDialog.Builder pAlertDialog = new AlertDialog.Builder(this);
		pAlertDialog.setTitle(lpstrTitle);
		pAlertDialog.setCancelable(false);
		pAlertDialog.setMessage(lpstrMessage);
		pAlertDialog.setPositiveButton("OK", null);
		pAlertDialog.show();
	}
	
	private void SetStatus(int lpiStatus, int lpiColor)
	{
			// Both values travel as message.what, a string resource id and a colour, so this can
			// be called from Timer threads.
			StatusTextUpdateHandler.sendEmptyMessage(lpiStatus);
			StatusColorUpdateHandler.sendEmptyMessage(lpiColor);
	}

	private String ProcessMessage()
	{
		// Returns "OK", or "Error: " plus the exception message if parsing or starting the check
		// throws.
		String strResult = "OK";
		try
		{
			
			// The buffer is cleared only after setCardData returns, so a parse exception leaves
			// the text in place.
			mMTSCRA.setCardData(mStringCardDataBuffer);
			ClearMessageBuffer();
			evCardDataReceived();		
		}
		catch (Exception ex)
		{
			strResult = "Error: " + ex.getMessage();
		}
		return strResult;
	}

	
	private boolean IsCompleteMessage(String lpstrData)
	{
		try
		{
			// Complete means the last character is '\r'. For example, "AB" gives false and "AB\r"
			// gives true. An empty string gives false, and an exception such as null input is
			// caught and also gives false.
			if (lpstrData.length() > 0 && Character.toString('\r').compareTo(Character.toString(lpstrData.charAt(lpstrData.length() - 1))) == 0)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			
		}
		return false;
	}
	
	private String QueueMessage(String lpstrData)
	{
		String strResult = "OK";
		try
		{
			// Fragments are appended only while idle. For example, "AB" followed by "C\r" becomes
			// "ABC\r" and is processed; data arriving mid-check empties the buffer instead.
			if (mIntCurrentStatus == STATUS_IDLE)
			{
				if (lpstrData.length() > 0)
				{
					mStringCardDataBuffer = mStringCardDataBuffer + lpstrData;
					if (IsCompleteMessage(mStringCardDataBuffer) == true)
					{
						ProcessMessage();
					}
				}	
				
			}
			else
			{
				ClearMessageBuffer();
			}
		}
		catch (Exception ex)
		{
			strResult = "Error: " + ex.getMessage();
		}
		return strResult;
	}
	
	/**
	 * Runs on the main thread from mUIUpdateProcessCardResults. The HTTP request below is made
	 * synchronously, and its reply decides between printing and showing Continue.
	 */
	private void ValidateCardData() 
	{

		String strDisplay = ""; 
		strDisplay += "Encrypt.Status:\n" + mMTSCRA.getEncryptionStatus() + "\n\n";
		strDisplay += "Encrypted.Track1:\n" + mMTSCRA.getTrack1() + "\n\n";
		strDisplay += "Encrypted.Track2:\n" + mMTSCRA.getTrack2() + "\n\n";
		strDisplay += "Masked.Track1:\n" + mMTSCRA.getTrack1Masked() + "\n\n";
		strDisplay += "Masked.Track2:\n" + mMTSCRA.getTrack2Masked() + "\n\n";
		strDisplay += "Device.Serial:\n" + mMTSCRA.getDeviceSerial() + "\n\n";
		strDisplay += "Key.Serial (KSN):\n" + mMTSCRA.getKSN() + "\n\n";
		strDisplay += "MagnePrint.Status:\n" + mMTSCRA.getMagnePrintStatus() + "\n\n";
		strDisplay += "MagnePrint.Data:\n" + mMTSCRA.getMagnePrint() + "\n\n";	

		strDisplay = "Authorizing....";
		mTitleStausTextView.setText(strDisplay);
		DecimalFormat dec = new DecimalFormat("0.00");
		// LastFee is the default. CurrentFee replaces it only when it is non-empty and AltPrice is
		// "Y", so LastFee "5" becomes "5.00", while CurrentFee "7.5" with AltPrice "Y" gives
		// "7.50". A non-numeric value throws, and the caller reports it in a dialog.
		float fee = Float.valueOf(WorkingStorage.GetCharVal(Defines.LastFee, getBaseContext()));
		if(!WorkingStorage.GetCharVal(Defines.CurrentFee, getBaseContext()).equals("") ){
			if (WorkingStorage.GetCharVal(Defines.AltPrice, getBaseContext()).equals("Y")){
				fee = Float.valueOf(WorkingStorage.GetCharVal(Defines.CurrentFee, getBaseContext()));
			}
		}
		String lfee = dec.format(fee);
		
		// send the card data and fee to the server for authorization
		String Url = "http://" + WorkingStorage.GetCharVal(Defines.UploadIPAddress, getBaseContext()) + "/../magtek.aspx?function=Authorize&FEE=" + lfee;
		// Every track, key serial, device serial and MagnePrint value passes through
		// HTTPFileTransfer.Encode before it goes into the query string.
		Url += "&Tk1=" + HTTPFileTransfer.Encode(mMTSCRA.getTrack1());
		Url += "&Tk2=" + HTTPFileTransfer.Encode(mMTSCRA.getTrack2());
		Url += "&Tk3=" + HTTPFileTransfer.Encode(mMTSCRA.getTrack3());
		Url += "&DUKPT=" + HTTPFileTransfer.Encode(mMTSCRA.getKSN());
		Url += "&DSN=" + HTTPFileTransfer.Encode(mMTSCRA.getDeviceSerial());
		Url += "&EPD=" + HTTPFileTransfer.Encode(mMTSCRA.getMagnePrint());
		Url += "&MPS=" + HTTPFileTransfer.Encode(mMTSCRA.getMagnePrintStatus());
		//current session info client and location
		Url += "&CLIENT=" + HTTPFileTransfer.Encode(WorkingStorage.GetCharVal(Defines.ClientName, getBaseContext()).trim());
		String loc = WorkingStorage.GetCharVal(Defines.LastLocation, getBaseContext()).trim();
		Url += "&LOC=" + HTTPFileTransfer.Encode(loc.trim());
		String result = HTTPFileTransfer.HTTPGetPageContent(Url, getBaseContext());
		// The reply is split on ':'. With "APPROVED", field 1 is stored as the permit, so an
		// approval with no ':' throws and is reported by the caller's dialog.
		String[] arrResult = result.split(":");
		if(arrResult.length > 0){
			//extract authorization message
			if(arrResult[0].equals("APPROVED")){
				mTitleStausTextView.setText("APPROVED");
				// Stores the permit, the tender type and the transaction record before printing,
				// so they are kept even if the printer cannot be reached.
				WorkingStorage.StoreCharVal(Defines.LastPermit, arrResult[1], getBaseContext());
				//save payment type for session
				WorkingStorage.StoreCharVal(Defines.LastTenderType, "CREDIT", getBaseContext());
				PermitTrans.WriteTransaction(result, "CREDIT", getApplicationContext());
				btnContinue.setVisibility(View.INVISIBLE);
				// Stops the reader link before Print starts the printer connection; the print
				// chain ends by finishing the activity.
				mChatService.stop();
				mCardDataEditText.setText("  Printing Receipt...");
				Print();
			}else{
				mTitleStausTextView.setText(arrResult[0]);
				// For a reply "A:B:C" the status shows "A" and the text shows "C". With fewer than
				// three fields, the whole reply is shown. Continue is then offered.
				mCardDataEditText.setText(arrResult.length > 2 ? arrResult[2] : result);
				btnContinue.setVisibility(View.VISIBLE);
				
			}
			
		}
		strDisplay += result;		
	}
	
	private String ProcessCardData()
	{
		String strResult;
		try
        {
			// A swipe passes when the masked track 2 is non-empty and not equal, ignoring case, to
			// ";E?". Anything else reads as a failed card read.
			if (mMTSCRA.getTrack2Masked().length() > 0 && mMTSCRA.getTrack2Masked().equalsIgnoreCase(";E?") == false)
			{
				strResult = "OK";		
			}
			else
			{
				strResult = "Error: Card Read Failed";
			}
        }
        catch (Exception ex)
        {
        	// A null track makes this "Error: " plus the exception message rather than throwing to
        	// the worker thread.
        	strResult = "Error: " + ex.getMessage();
        }
        return strResult;
	}
	
	private void evCardDataReceived()
	{
		// Called on the main thread from mHandler through QueueMessage, so the views can be
		// changed here before the worker starts.
		SetStatus(R.string.status_processing_card, Color.YELLOW);
		mTitleStausTextView.setText("Authorizing...");
		ClearData();
		ClearScreen();
		Thread tProcessCardData = new Thread(){
		    public void run() 
		    {
		    	// The busy status is set inside the worker thread, so QueueMessage rejects data
		    	// only once this line has run.
		    	mIntCurrentStatus = STATUS_PROCESSCARD;
		    	mStringProcessCardResult = ProcessCardData();
		    	mUIProcessCardHandler.post(mUIUpdateProcessCardResults);
		    	}         
		    };
		    tProcessCardData.start();

	}
	
	final Runnable mUIUpdateProcessCardResults = new Runnable() 
	{
	       public void run() 
	       {
				try
				{
		        	// On failure the status goes red, a dialog shows the reason, and every buffer
		        	// and view is cleared. On success the server is asked to authorize.
		        	if (!(mStringProcessCardResult.equalsIgnoreCase("OK")))
		        	{
		        		SetStatus(R.string.status_card_read_failed, Color.RED);
		        		DisplayMessage("Card Read Error", mStringProcessCardResult);
		        		ClearCardDataBuffer();
		        		ClearScreen();
		        		ClearData();
		        	}
		        	else
		        	{
		        		ValidateCardData();
		        		SetStatus(R.string.status_default, Color.GREEN);
		        	}
				}
				catch (Exception ex)
				{
					DisplayMessage("Card Read Error", ex.getMessage());
				}
	        	// Runs after both paths and after a caught exception, so the reader is always
	        	// accepted again.
	        	mIntCurrentStatus = STATUS_IDLE;
	        }
	};
	
	/**
	 * Receives the chat service's messages on the main thread. msg.what picks the kind, and for
	 * state changes msg.arg1 carries the new state.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case MESSAGE_STATE_CHANGE:
				{
					switch (msg.arg1) 
					{
						case BluetoothChatService.STATE_CONNECTED:
						{
			  				SetStatus(R.string.title_connected_to,Color.GREEN);
			  				ClearScreen();
			  				ClearData();
			  				mIntCurrentStatus = STATUS_IDLE;
			  				mIntCurrDeviceStatus = BluetoothChatService.STATE_CONNECTED;
			  				// Clearing the flag stops the connect timer from starting new
			  				// connection attempts.
			  				mBooleanBTConnect = false;
  					
			  				break;
						}
						case BluetoothChatService.STATE_CONNECTING:
						{
			  				SetStatus(R.string.title_connecting,Color.RED);
			  				mIntCurrDeviceStatus = BluetoothChatService.STATE_CONNECTING;

			  				break;
						}		
						case BluetoothChatService.STATE_LISTEN:
						case BluetoothChatService.STATE_NONE:
						{
			  				// Zeroing the tick count means the next reconnect check comes two
			  				// ticks, about one second, later.
			  				mLongConnectTickCount = 0;
			  				mIntCurrDeviceStatus = BluetoothChatService.STATE_NONE;
			  				SetStatus(R.string.title_not_connected,Color.RED);
			  				break;
						}
					}
					
					break;
				}
				case MESSAGE_WRITE:
				{
					break;
				}
				case MESSAGE_READ:
				{
					// msg.arg1 is the number of valid bytes in the buffer. They become a String in
					// the platform's default charset and go to QueueMessage.
					byte[] readBuf = (byte[]) msg.obj;
			   
					// construct a string from the valid bytes in the buffer
					String readMessage = new String(readBuf, 0, msg.arg1);
					QueueMessage(readMessage);
					break;
				}
				case MESSAGE_DEVICE_NAME:
				{
					// save the connected device's name
					mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
					// Shows the device name that the service sent in the message bundle under
					// DEVICE_NAME.
					Toast.makeText(getApplicationContext(),"Connected to " + mConnectedDeviceName,Toast.LENGTH_SHORT).show();
					break;
				}
				case MESSAGE_TOAST: 
				{
					Toast.makeText(getApplicationContext(),msg.getData().getString(TOAST),Toast.LENGTH_SHORT).show();
					break;
				}
				}
			}
	};
	
	// This runnable performs a single update of the status.
		private Runnable OnTimerGUIUpdate = new Runnable() 
		{
			// Sends one MESSAGE_UPDATE_GUI and then re-posts itself, so it repeats every 50 ms
			// until onDestroy removes it.
			public void run() 
			{
				Message msg = new Message();
				msg.what = MESSAGE_UPDATE_GUI;
				GUIUpdateHandler.sendMessage(msg);
				GUIUpdateTimerHandler.postDelayed(this,50);

			}
		};
		/**
		 * Created in onCreate on the main thread and used only to schedule OnTimerGUIUpdate.
		 */
		Handler GUIUpdateTimerHandler;
		// This handler is used to initiate a GUI update.  
		private Handler GUIUpdateHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
					// Takes no action; any other message goes to the base Handler.
					case MESSAGE_UPDATE_GUI:
					{
						break;
					}
					default:
					{
						super.handleMessage(msg);
						break;
					}
				}
			}
		};
		
		private Handler StatusTextUpdateHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch (msg.what) 
				{
				 	// msg.what is a string resource id. status_default leaves the text as it is,
				 	// and any other id replaces it through setText(int).
				 	case R.string.status_default: 
				 	{
				  		break;
				 	}
				 	default:
				 	{
				 		mAppStatusTextView.setText(msg.what);
				 		break;
				  	}
				}
				// Any status update restarts the status timer's one-second count.
				mLongTimerInterval = 0;
			}
		};
		private Handler StatusColorUpdateHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// msg.what is the colour that SetStatus passed.
				mAppStatusTextView.setBackgroundColor(msg.what);
				mLongTimerInterval = 0;
		  	}
		};
		

	

	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
			// After a device choice, the address is read again from READER.TXT and the connect
			// timer is armed to try on its next tick.
			case REQUEST_CONNECT_DEVICE: 
			{
				if (resultCode == Activity.RESULT_OK) 
				{
					if (mBluetoothAdapter != null) 
					{
						String address = GetReaderAddress();
						if (BluetoothAdapter.checkBluetoothAddress(address))
						mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
						mBooleanBTConnect = true;
						// the connection check timer will connect on its next tick
						mLongConnectTickCount = AUTO_CONNECT_INTERVAL;
					}
				}
				break;
			}
			// A refused or failed enable request ends the activity, still returning RESULT_OK.
			case REQUEST_ENABLE_BT: 
			{
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) 
				{
					// Bluetooth is now enabled, so set up a session
					setupChat();
				} 
				else 
				{
					// User did not enable Bluetooth or an error occurred
					Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK);
					finish();
				}
				break;
			}
		}
	}
      
      /*   ShowSoftKeyboard
       *
       *   @param  lpEditText    EditText
       *   @return none
       *
       *   Shows the soft keyboard for the given field
       */
    void ShowSoftKeyboard(EditText lpEditText)
    {
		InputMethodManager objInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		objInputManager.showSoftInput(lpEditText, InputMethodManager.SHOW_IMPLICIT);
    }
      
    /*   HideSoftKeyboard
     *
     *   @param  lpEditText    EditText
     *   @return none
     *
     *   Hides the soft keyboard for the given field
     */
  void HideSoftKeyboard(EditText lpEditText)
  {
	  	InputMethodManager objInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	  	objInputManager.hideSoftInputFromWindow(lpEditText.getWindowToken(), 0);
  }
  
  	private void InitializeData() 
  	{
  		// Puts every buffer and counter back to its start value and marks the reader idle.
  		mMTSCRA.clearCardData();
  		mStringProcessCardResult = "";
  		mStringCardDataBuffer = "";
  		mLongTimerInterval = 0;
  		mIntCurrentStatus = STATUS_IDLE;
  		mLongConnectTickCount = 0;
  	}
  	
	private void clearAll()
	{
		ClearMessageBuffer();
		ClearCardDataBuffer();
		ClearData();
		ClearScreen();
		// Returning to idle lets the next swipe be accepted.
		mIntCurrentStatus = STATUS_IDLE;
	}
	
	TimerTask tTimerTask;
	TimerTask tBTConnectTimerTask;
	
	/**
	 * Returns the second line of READER.TXT. If the file is missing or fails to read, a toast
	 * shows the exception and "" is returned; a one-line file gives null. Either value fails
	 * checkBluetoothAddress at the callers.
	 */
	private String GetReaderAddress()   // read the card reader address from READER.TXT
	{
	 	String buf = ""; 

	    try 
	    {	
	    	// Opening and closing once makes a missing file throw here, before the read starts.
	    	openFileInput("READER.TXT").close(); 

	    	FileInputStream in = openFileInput("READER.TXT");
	
	    	if (in != null) 
	    	{
		  		InputStreamReader tmp = new InputStreamReader(in);                       
		         BufferedReader reader = new BufferedReader(tmp);                       
		         // The first readLine discards the header line, so only the second line is
		         // returned.
		         buf = reader.readLine();  // skip the header line
		         buf = reader.readLine();  // read in the actual address of the device
		         in.close(); 
	    	}                 
	    } 
	    catch (Throwable t) 
	    {                 
	        Toast.makeText(getApplicationContext(),                                 
	                "Ex: " + t.toString(), 2000).show();         
	    }               
	
	    return(buf);  
	}

	private void Print()
	{
		// Starts the print chain after 100 ms on mpHandler, which was built on the main thread.
		mpHandler.postDelayed(mDetectBT, 100);
	}

	/**
	 * Holds the printer socket between the print runnables; BTConnected tells whether it is open.
	 */
	BluetoothSocket tmpBTSocket = null;
	Boolean BTConnected = false;
	Handler mpHandler = new Handler();
	/**
	 * Holds the text returned by ReadLayout.PrintReceipt, which is shown in a toast.
	 */
	String message = "";

	private Runnable mDetectBT = new Runnable(){
		public void run(){

			// A socket that is already open skips the scan and goes straight to connecting.
			if (tmpBTSocket == null){
				mCardDataEditText.setText(mCardDataEditText.getText() + "\n\r Finding Printer...");
				String BTAddress = "";
				// the printer address is the last line of PRINTER.TXT
				try{

					// Every line is read, but only the last one is kept as BTAddress.
					FileInputStream in2 = openFileInput("PRINTER.TXT");

					if (in2 != null) {
						InputStreamReader tmp = new InputStreamReader(in2);
						BufferedReader reader = new BufferedReader(tmp);
						StringBuffer buf = new StringBuffer();
						String str;
						while ((str = reader.readLine()) != null) {
							buf.append(str + "\n" );
							BTAddress = str;
						}       
						in2.close();                       	                                         
					}

				}  catch (Throwable t) {
					Toast.makeText(getApplicationContext(), "Ex: " + t.toString(), 2000).show(); 
				}

				// Only "SUCCESS" continues the chain to mConnectBT. Any other result posts nothing
				// further.
				String DevAvailable = CheckBTDevice.ScanDevice(BTAddress,getApplicationContext()); 
				if (DevAvailable.equals("SUCCESS")){ 
					mpHandler.postDelayed(mConnectBT,20);
				} else {
					if (DevAvailable.equals("Device Not Paired")){ 

					}
				}
			} else {
				mpHandler.postDelayed(mConnectBT,20);
			}
		}
	};

	Runnable mConnectBT = new Runnable()
	{
		public void run()
		{

			// An existing socket is reused: printing is scheduled and the connect step below is
			// skipped.
			if (tmpBTSocket != null)
			{
				BTConnected = true;
				mpHandler.postDelayed(mPrintThis,1000);
			}
			if (!BTConnected){

				FileInputStream in3 = null;
				String BTAddress = "";
				String BTUnit = "";
				
				// first line is the printer name, the last line its address
				try 
				{
					in3 = openFileInput("PRINTER.TXT");		

					if (in3 != null) 
					{                             
						InputStreamReader tmp = new InputStreamReader(in3);                       
						BufferedReader reader = new BufferedReader(tmp);                       
						StringBuffer buf = new StringBuffer();
						String str;
						// The first line of PRINTER.TXT is kept as the unit name shown on success,
						// and the last line is the address.
						str = reader.readLine();
						BTUnit = str;
						while ((str = reader.readLine()) != null) 
						{
							buf.append(str + "\n" );
							BTAddress = str;
						}
						in3.close(); 
					}   
				} 
				catch (Throwable t) 
				{                 
					Toast.makeText(getApplicationContext(),"Ex: " + t.toString(), 2000).show();         
				}

				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				String address = BTAddress;
				// The standard UUID for Bluetooth SPP connections
				UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

				// Set up a pointer to the remote node using its address.
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

				final BluetoothSocket socket;
				final String unit = BTUnit;
				try 
				{
					// If the socket cannot be created, mCloseBT runs after 7 s, which finishes the
					// activity.
					socket = InsecureBluetooth.createRfcommSocketToServiceRecord(device,MY_UUID,true);
				} 
				catch (IOException e1) 
				{
					e1.printStackTrace(); 
					mpHandler.postDelayed(mCloseBT,7000);
					return;
				}

				// the connect blocks until the printer answers, so it runs off the UI thread;
				// the socket is kept once it is connected
				new Thread() { public void run() {
				// On a connect failure the socket is closed and mCloseBT is posted from this
				// thread; mpHandler still runs it on the main thread.
				try 
				{
					socket.connect();
					// The socket field and flag are set on the main thread, then printing starts 1
					// s later.
					runOnUiThread(new Runnable() { public void run() {
					tmpBTSocket = socket;
					mCardDataEditText.setText(mCardDataEditText.getText() + "found " + unit);
					BTConnected = true;
					mpHandler.postDelayed(mPrintThis,1000);
					}});

				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					try 
					{
						socket.close();
					} 
					catch (IOException e2) 
					{
						e2.printStackTrace();
					}
					mpHandler.postDelayed(mCloseBT,7000);
				}
				}}.start();
			}

		}

	};
	
	Runnable mPrintThis = new Runnable()
	{
		public void run(){
			// Only prints when connected. mCloseBT is posted in every case, so the activity
			// finishes 7 s later.
			if (BTConnected == true){

				mCardDataEditText.setText(mCardDataEditText.getText() + "\n\r Sending data..");

				OutputStream outputStream = null;

				try 
				{
					// If getting the stream fails, null is passed on to PrintReceipt.
					outputStream = tmpBTSocket.getOutputStream();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				// Sends the receipt laid out by "PLAYOUT.A" to the printer stream; the returned
				// text is shown as a toast.
				message = ReadLayout.PrintReceipt("PLAYOUT.A", getApplicationContext(), outputStream, false);

				Toast.makeText(getApplicationContext(), message, 2000).show();                                 

			}
			mpHandler.postDelayed(mCloseBT,7000);
		}
	};

	Runnable mCloseBT = new Runnable()
	{
		public void run(){
			mCardDataEditText.setText(mCardDataEditText.getText() + "\n\r Closing..");
			// The socket is closed only when connected. A failed close keeps the fields as they
			// are.
			if (BTConnected == true){
				try 
				{
					tmpBTSocket.close();
					tmpBTSocket = null;
					BTConnected = false;
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			} 
			// Ends the activity whether or not the receipt was printed.
			finish();
		}
	};
}
