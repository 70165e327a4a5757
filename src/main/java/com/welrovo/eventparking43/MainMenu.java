/*
 * Runs the parking point-of-sale screen: it takes cash or card payments, gets permit or receipt
 * numbers from a server, and prints receipts on a Bluetooth printer. Swipe callbacks from the
 * uniMag reader post Runnables to handler, and doProcessCardData then calls ValidateCardData,
 * which sends the card fields to the server's AuthDirect function and prints when the reply starts
 * with APPROVED. A Timer started in onStart calls ConnectLoop every 500 ms on the UI thread; it
 * refreshes the status line, polls the printer and lot counts, and reconnects the printer through
 * mDetectBT and mConnectBT. Printing goes through Print and mPrintThis, which need
 * CurrentPrinterStatus 3 and an open socket in tmpBTSocket; mCloseBT later closes it unless
 * KeepPrinterOpen is YES. Settings and per-sale values are read and written through WorkingStorage
 * keys from Defines.
 */
package com.welrovo.eventparking43;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements uniMagReaderMsg so the reader SDK can call back into this activity with connect,
 * swipe, timeout and card-data events; the uniMagReader instances created here pass this object as
 * the listener.
 */
public class MainMenu extends ActivityGroup implements uniMagReaderMsg {
  
    /**
     * Action codes passed to GetPassword; after the right password is entered, its OK handler
     * compares the code with each constant to pick what to run.
     */
    public static int   ACTION_VIEW_TOTALS = 1;     //View reports menu item
    public static int   ACTION_RESET_TOTALS = 2;    //Reset totals menu item
    public static int   ACTION_LOGOUT_BACK = 3;   //Logout/Back menu item
    public static int   ACTION_DISABLE_PRINTER = 4;   //disable printer mnu item
    
    /**
     * Lot count text from the server, filled by UpdateCCounts and shown by ConnectLoop; a reply
     * longer than five characters is replaced with "UNK".
     */
    String CurrentCounts = "";
    
    public TextView textReader, textPrinter, textPrinterStatus, textReaderStatus, textInstruction;
    TextView TextUpdate;

    private uniMagReader myUniMagReader = null;
    /**
     * Starts true; doShowConnected clears it and doShowDisconnect sets it again, and the connect
     * and disconnect callbacks check it, so each reader connect or disconnect is handled once even
     * if the SDK reports it repeatedly.
     */
    private boolean	ReaderDisconnected = true;


    /**
     * Set to 1 while UpdateCCounts is running; ConnectLoop does not post another count request
     * while it is 1.
     */
    int CountsUpdating = 0;
 
    /**
     * True while the password dialog is open; ConnectLoop skips all its status work except the
     * shake check while it is set.
     */
    boolean inPasswordPrompt = false;
    
    /*** AutoConfig related ***/
    private static final int REQUEST_AUTO_CONNECT_DEVICE_WITH_RETRY = 5;
    
    private static final int DELAY_BEFORE_NEXT_CONNECT_ATTEMPT = 5;
    
    /**
     * Loaded from profileDatabase in onCreate before initializeReader runs, which uses it to
     * choose between a stored AutoConfig profile and the default XML file.
     */
    private boolean isUseAutoConfigProfileChecked = false; // Flag to indicate whether the auto config profile should be used.
    
    /**
     * AutoConfig profile loaded by initializeReader and later passed to connectWithProfile by
     * doConnectUsingProfile.
     */
    private StructConfigParameters profile = null; // Config profile.
    private uniMagSDKTools firmwareUpdateTool = null; // uniMag firmware update tool.

    /**
     * Set by Print and passed to ReadLayout.PrintReceipt by mPrintThis, which also logs a REPRINT
     * record when it is true and then resets it to false.
     */
    Boolean reprint = false;
    /**
     * Set from the printer status poll in ConnectLoop; PrintPost will not run a cash sale while
     * PaperOut is true unless the printer is disabled, and CheckPrinter only picks the label
     * shown.
     */
    boolean PaperOut = false;
    boolean CheckPrinter = false;
    
    //----------------------------------------------------------------------------------------------
    
    public static final String TOAST = "toast";
    /**
     * Created with the activity on the UI thread, so evCardDataReceived's worker thread can post
     * mUIUpdateProcessCardResults back to the UI thread through it.
     */
    final Handler mUIProcessCardHandler = new Handler();
    /**
     * Lets the wait loop in onCreate stop before the Bluetooth adapter reports enabled; the menu
     * Back item sets it.
     */
    public boolean ForceOutOfEnableLoop = false;
    /**
     * When true, a successful mConnectBT only connects; Print sets it false so that the next
     * successful connection also posts mPrintThis.
     */
    public boolean connectOnly = false;

    
    //----------------------------------------------------------------------------------------------
	    
	    
    private long mLongConnectTickCount = 5;
    /**
     * Holds STATUS_IDLE or STATUS_PROCESSCARD, and mBTHandler also writes 0, 2 or 3 from the chat
     * service state; QueueMessage buffers incoming data only when it equals STATUS_IDLE (1).
     */
    public int CurrentDeviceStatus = STATUS_IDLE;
    public int CurrentPrinterStatus = 0;	// 0=nc,2=attempting,3=connected
    
    /**
     * Only driven by ConnectLoop, which checks that both this and BTReaderDevice are non-null
     * before using it.
     */
    BluetoothChatService mChatService = null;
    BluetoothDevice BTReaderDevice = null;
    /**
     * onStart replaces it with a fresh Timer each time because a java.util.Timer cannot schedule
     * tasks after cancel, which onStop calls.
     */
    private Timer timer = new Timer();
    ProgressDialog mDialog = null;
    /**
     * Built on the UI thread with the activity; reader callbacks post their label and reader work
     * through it so that work runs on that thread.
     */
    Handler handler = new Handler();
    TimerTask tBTConnectTimerTask;
    TextView textDlgCash;
    TextView txtDlgLine1;
    View textEntryView;
    private SensorManager mSensorManager;
    /**
     * On a swipe timeout, stops and unregisters the reader; unless BatterySave is YES it re-arms
     * at once, otherwise the user must press CREDIT to arm it again.
     */
    private Runnable doShowTimeout = new Runnable(){

    	@Override
	    public void run() {
    		textReaderStatus.setTextColor(Color.RED);
    		textReaderStatus.setText("TIMEOUT");
    		myUniMagReader.stopSwipeCard();
    		myUniMagReader.unregisterListen();
    		if (!WorkingStorage.GetCharVal(Defines.BatterySave, getApplicationContext()).equals("YES"))
    		{
    			myUniMagReader.registerListen();
    			myUniMagReader.startSwipeCard();
    		}else
    		{
    			textReaderStatus.setTextColor(Color.BLACK);
		    	textReaderStatus.setText("Press CREDIT");
    		}
		}
	};
	
    /**
     * Only updates the reader labels when the SDK reports it is trying to connect.
     */
    private Runnable doShowConnecting = new Runnable(){

    	@Override
	    public void run() {
    		textReader.setText("Reader:DIRECT");
	    	textReaderStatus.setTextColor(Color.BLACK);
	    	textReaderStatus.setText("Connecting");
		}
	};
	/**
	 * Starts listening for a swipe as soon as the reader connects, and clears ReaderDisconnected
	 * so a later disconnect callback is acted on.
	 */
	private Runnable doShowConnected = new Runnable(){

    	@Override
		public void run() {
	    	textReaderStatus.setTextColor(Color.GREEN);
	    	textReaderStatus.setText("Connected");
	    	myUniMagReader.registerListen();
	    	myUniMagReader.startSwipeCard();
	    	ReaderDisconnected = false;
		}
	};
	/**
	 * Runs once per connected-to-disconnected change because of the ReaderDisconnected guard; it
	 * releases the reader and calls initializeReader, which creates a new reader instance and
	 * reloads its configuration.
	 */
	private Runnable doShowDisconnect = new Runnable(){

    	@Override
		public void run() {
    		
    		
    		if (!ReaderDisconnected)
    		{
    			textReaderStatus.setTextColor(Color.RED);
		    	textReaderStatus.setText("Disconnected");
		    	myUniMagReader.stopSwipeCard();
	    		myUniMagReader.unregisterListen();
		    	myUniMagReader.release();
		    	initializeReader(uniMagReader.ReaderType.UM_OR_PRO);
	    		ReaderDisconnected = true;
    		}
		}
	};
	/**
	 * doShowSwipe and doShowWait only change the reader label; doShowWait is posted as soon as
	 * card data arrives, one second before doProcessCardData runs.
	 */
	private Runnable doShowSwipe = new Runnable(){

    	@Override
		public void run() {
    		
		
		    	textReaderStatus.setTextColor(Color.GREEN);
		    	textReaderStatus.setText("Swipe Card");
    		
    		
		}
	};
	
	private Runnable doShowWait = new Runnable(){

    	@Override
		public void run() {
    		
		
		    	textReaderStatus.setTextColor(Color.GREEN);
		    	textReaderStatus.setText("Wait...");
		    	
    		
    		
		}
	};



    /**
     * Receives messages from BluetoothChatService; state changes map NONE and LISTEN to 0,
     * CONNECTING to 2 and CONNECTED to 3 in CurrentDeviceStatus, and read messages are fed into
     * QueueMessage.
     */
    private final Handler mBTHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
            	switch (msg.arg1) {
                case BluetoothChatService.STATE_NONE:
                case BluetoothChatService.STATE_LISTEN:
                    CurrentDeviceStatus = 0;
                    break;
                case BluetoothChatService.STATE_CONNECTING:
                    CurrentDeviceStatus = 2;
                    break;
                case BluetoothChatService.STATE_CONNECTED:
                    CurrentDeviceStatus = 3;
                    break;
            	}
                break;
            case MESSAGE_READ:
                byte[] readBuf = (byte[]) msg.obj;
                // arg1 carries the byte count of this read, so only that many bytes of the buffer
                // are turned into text.
                String readMessage = new String(readBuf, 0, msg.arg1);

                // Resets the status to STATUS_IDLE before queueing, because QueueMessage discards
                // the chunk and clears the buffer in any other state.
                CurrentDeviceStatus = STATUS_IDLE;
        	
                QueueMessage(readMessage);
                
                break;
            case MESSAGE_TOAST:

                msg.getData().getString(TOAST).equals("Device connection was lost");
                break;
            }
        }
    };

    Handler prnHandler = new Handler();
    
	BluetoothSocket tmpBTSocket = null;
	Boolean BTConnected = false;
	TextView textStatus, textCounts;
    String message = "";
    private float mAccelLast;
    Handler mHandler = new Handler();
    private float mAccel;
    private float mAccelCurrent;
    public boolean BluetoothAdapterEnabled;
    /**
     * Runs on the Timer's own thread, so it hands ConnectLoop to the UI thread because ConnectLoop
     * updates views.
     */
    private class MyTimerTask extends TimerTask {
    	 
		@Override
		public void run() {
	 
			runOnUiThread(new Runnable(){
	 
				@Override
				public void run() {
				    // BluetoothAdapterEnabled is fixed at the end of onCreate, so when the adapter
				    // was off or missing then, the timer ticks but ConnectLoop never runs.
				    if (BluetoothAdapterEnabled)
				    	ConnectLoop();
				}});
	 
		}
    }
    
    /**
     * Finds and connects the printer. When the printer is disabled it only shows DISABLED; when a
     * socket exists and the status is 3 it posts mConnectBT, which does nothing in that state;
     * otherwise it reads the printer file, scans for the device and acts on the scan result.
     */
    private Runnable mDetectBT = new Runnable() {
    public void run() {

    	if (WorkingStorage.GetCharVal(Defines.DisablePrinter, getApplicationContext()).equals("1"))
    	{
    		textPrinterStatus.setText("DISABLED");
    	}else
    	{
	    	// A non-null socket alone is not enough; status 3 is set only after connect succeeds
	    	// in mConnectBT.
	    	if (tmpBTSocket != null && CurrentPrinterStatus == 3)
	    	{
	    		mHandler.postDelayed(mConnectBT, 1000);
	    	}
	    	else
			{
	    		String PrinterNumber = "";
				textPrinter.setText("Printer: N/A");
				String BTAddress = "";
				try
		    	{
					// The first line of PRINTER.TXT is shown as the printer number and the last
					// line is kept as the Bluetooth address; for lines A then B the label reads
					// "Printer:A" and B is scanned, while a one-line file uses the same line for
					// both.
					FileInputStream in = openFileInput("PRINTER.TXT");
	                
					if (in != null) {
						InputStreamReader tmp = new InputStreamReader(in);
						BufferedReader reader = new BufferedReader(tmp);
						String str;
						StringBuffer buf = new StringBuffer();
						while ((str = reader.readLine()) != null) {
						    buf.append(str + "\n" );
						    if (PrinterNumber.equals(""))
						    	PrinterNumber = str;
						    
						    textPrinter.setText("Printer:" + PrinterNumber);
	                    	BTAddress = str;
						}
						in.close();
					}
		    	}
		    	catch (Throwable t) {
		    		Toast.makeText(getApplicationContext(),
						"Ex: " + t.toString(), 
						Toast.LENGTH_LONG).show();
		    	}
				
				
				
				// ScanDevice returns a status string that is matched exactly. Every branch except
				// SUCCESS and "Device Not Paired" sets the status to 0, which makes the next
				// ConnectLoop status pass post mDetectBT again; after "Device Not Paired" the
				// status is left as it was.
				String DevAvailable = CheckBTDevice.ScanDevice(BTAddress, getApplicationContext());
				TextUpdate.setTextColor(Color.BLACK);
				
				// A found printer is connected 20 ms later in connect-only mode, so finding it
				// does not print anything.
				if (DevAvailable.equals("SUCCESS"))
				{
					TextUpdate.setText("Connecting"); 
					connectOnly = true;
					mHandler.postDelayed(mConnectBT, 20); 
				}
				else 
				  if (DevAvailable.equals("Device Not Paired"))
				  {
					  TextUpdate.setText("No Paired Printer-use Menu->Pair and Home->Settings");
				  }
				  else 
					if (DevAvailable.equals("Couldn't Find Printer"))
					{
						TextUpdate.setText("Connecting to printer, make sure #" + PrinterNumber + " is on");
						CurrentPrinterStatus = 0; 
					}
					else 
					  if (DevAvailable.equals("Could not connect to the printer."))
					  {
						  TextUpdate.setText("Connecting to printer, make sure #" + PrinterNumber + " is on.");
						  CurrentPrinterStatus = 0;
					  }
					  else
					  {
						  TextUpdate.setText(DevAvailable);
						  CurrentPrinterStatus = 0;
					  }
			}
    	}
       }
     };
    /**
     * Opens the printer socket unless the status is already 3. It marks the status 2, takes the
     * last line of PRINTER.TXT as the address, creates an RFCOMM socket and connects on a new
     * thread; on success it sets the status to 3 on the UI thread and prints after one second
     * unless connectOnly is set.
     */
    Runnable mConnectBT = new Runnable(){
		public void run() {
			if (CurrentPrinterStatus != 3)
			{
				CurrentPrinterStatus = 2;
				String BTAddress = "";
				
				try
		    	{
					FileInputStream in = openFileInput("PRINTER.TXT");
	                
					if (in != null) {
						InputStreamReader tmp = new InputStreamReader(in);
						BufferedReader reader = new BufferedReader(tmp);
						String str;
						StringBuffer buf = new StringBuffer();
						while ((str = reader.readLine()) != null) {
						    buf.append(str + "\n" );
	                    	BTAddress = str;
						}
						in.close();
					}
		    	}
		    	catch (Throwable t) {
		    		Toast.makeText(getApplicationContext(),
						"Ex: " + t.toString(), 
						Toast.LENGTH_LONG).show();
		    	}
				
	    		BluetoothAdapter mBluetoothAdapter =
	    			    BluetoothAdapter.getDefaultAdapter();
	    		UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	    		
	    		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(BTAddress);
	                              
	                              try {
									tmpBTSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
								} catch (IOException e1) {
									e1.printStackTrace();
									CurrentPrinterStatus = 0;
									return;
								}
	                              
	                              // Each thread and callback uses the socket of its own attempt,
	                              // even if a later attempt replaces tmpBTSocket.
	                              final BluetoothSocket socket = tmpBTSocket;
	                              // the connect blocks until the printer answers, so it runs off the UI thread
	                              new Thread() { public void run() {
	                              try {
	                            	  socket.connect();
	                            	  runOnUiThread(new Runnable() { public void run() {
		                            BTConnected = true;
		                            CurrentPrinterStatus = 3;
		                            if (!connectOnly)
		                            mHandler.postDelayed(mPrintThis, 1000);
	                            	  }});
		                            
	                              } catch (final IOException e) {
	                            	  // On failure the socket is closed and tmpBTSocket cleared on
	                            	  // the UI thread, and status 0 lets the next ConnectLoop
	                            	  // status pass start detection again.
	                            	  runOnUiThread(new Runnable() { public void run() {
		                              textPrinterStatus.setText("Not Connected" + e.getMessage());
		                              textPrinterStatus.setTextColor(Color.RED);
		                              CurrentPrinterStatus = 0;
		                             e.printStackTrace();
		                              try {
		                            	  socket.close();
		                              } catch (IOException e2) {
		                            	  e2.printStackTrace();
		                              }
		                              tmpBTSocket = null;
	                            	  }});
	                              }
	                              }}.start();
			}
		}
	};
	/**
	 * Callers post this with delays of 100 ms or 7 s, and it checks BTConnected when it runs, so
	 * several queued posts close the socket only once and reset the status to 0.
	 */
	Runnable mCloseBT = new Runnable(){
		   public void run() {
		
			if (BTConnected)
			{
				try {
					tmpBTSocket.close();
					
					tmpBTSocket = null;
					BTConnected = false;
					CurrentPrinterStatus = 0;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		   }
	   };
	
	/**
	 * Prints only when the status is 3; ReadLayout.PrintReceipt writes the receipt from the
	 * PLAYOUT.A layout to the socket stream and returns the text shown in the toast.
	 */
	Runnable mPrintThis = new Runnable(){
		public void run() {
			if (CurrentPrinterStatus == 3)
			{
                                OutputStream outputStream = null;
                                try {
									outputStream = tmpBTSocket.getOutputStream();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
                				message = ReadLayout.PrintReceipt("PLAYOUT.A", getApplicationContext(), outputStream, reprint);
                                if (reprint)
                                	PermitTrans.WriteLocalFile("0:0:0","REPRINT", getApplicationContext());

                                reprint = false;
                                Toast.makeText(getApplicationContext(),
                					message, 
                					Toast.LENGTH_LONG).show();
			}
                                
              // The close is scheduled whether or not anything was printed, so the socket stays
              // open only while KeepPrinterOpen is YES.
              if (!WorkingStorage.GetCharVal(Defines.KeepPrinterOpen, getApplicationContext()).equals("YES"))
				mHandler.postDelayed(mCloseBT, 7000);
		   }
		};
	/**
	 * Runs a cash sale, posted by the cash button. It asks the server for the next receipt number,
	 * records a CASH transaction and prints it, or clears the stored fee and location when the
	 * printer is disabled; in both outcomes it re-enables the cash button and closes the progress
	 * dialog.
	 */
	private Runnable PrintPost = new Runnable()
	{

		@Override
		public void run() {
			// && binds tighter than ||, so this reads (connected and not out of paper) or printer
			// disabled; with the printer disabled the sale goes ahead even at status 0.
			if (CurrentPrinterStatus == 3 && !PaperOut || WorkingStorage.GetCharVal(Defines.DisablePrinter, getApplicationContext()).equals("1"))
			{
				String Url = "http://" + WorkingStorage.GetCharVal(Defines.UploadIPAddress,getBaseContext()) + "/../magtek.aspx?function=GetNextReceipt";
				// The record has the form APPROVED:receipt:location; a reply of 1234 at location
				// LotA gives "APPROVED:1234:LotA", and split(":")[1] is "1234".
				String result = "APPROVED:" + HTTPFileTransfer.HTTPGetPageContent(Url, getBaseContext()) + ":" + WorkingStorage.GetCharVal(Defines.LastLocation,getBaseContext());

				
				WorkingStorage.StoreCharVal(Defines.LastTenderType, "CASH", getBaseContext());
				WorkingStorage.StoreCharVal(Defines.LastPermit, result.split(":")[1], getBaseContext());

				// A failed request is detected by its text; in that case no transaction is written
				// and nothing is printed, but LastPermit already holds the error text.
				if (result.split(":")[1].equals("ERROR CONNECTING"))
				{
					TextUpdate.setText("Unable to get permit #, Try again"); 
					TextUpdate.setTextColor(Color.BLACK);
				}
				else
				{
					PermitTrans.WriteTransaction(result, "CASH", getApplicationContext());
					if (!WorkingStorage.GetCharVal(Defines.DisablePrinter, getBaseContext()).equals("1"))
					{
						Print(false);
					}else
					{
						WorkingStorage.StoreCharVal(Defines.CurrentFee, "", getApplicationContext());
						WorkingStorage.StoreCharVal(Defines.CurrentLoc, "", getApplicationContext());
					}
					TextUpdate.setText("CASH Receipt/Status: " + result.split(":")[1] ); 
					TextUpdate.setTextColor(Color.GREEN);
				}
				
				//Re-enable the cash button
				if (btnCash.isEnabled() == false)
					btnCash.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
				btnCash.setEnabled(true);
				if (mDialog.isShowing())
					mDialog.dismiss();
				
				// Refreshes the lot counts after a completed cash sale.
				mHandler.postDelayed(UpdateCCounts, 100);
			}
			else
			{

				// Reached when the printer is connected but out of paper, or not connected while
				// enabled; nothing is recorded.
				TextUpdate.setText("Cannot connect to printer, Transaction Aborted"); 
				if (btnCash.isEnabled() == false)
					btnCash.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
				btnCash.setEnabled(true);
				if (mDialog.isShowing())
					mDialog.dismiss();
			}
		}
		
	};
	
	/**
	 * Counts ConnectLoop status passes between count refreshes; it rises from 0 while at or below
	 * 10, and the pass that finds 11 posts UpdateCCounts and resets it, so counts refresh on every
	 * twelfth pass.
	 */
	int CountsUpdateDelay = 0;

    /**
     * Device states for CurrentDeviceStatus; STATUS_PROCESSCARD is set while the card-processing
     * thread runs.
     */
    public static final int STATUS_IDLE		    = 1;
    public static final int STATUS_PROCESSCARD  = 2;
    
    /**
     * Runs on the UI thread after ProcessCardData finishes; a result other than OK shows a read
     * error and clears the card and result buffers, while OK goes on to ValidateCardData.
     */
    final Runnable mUIUpdateProcessCardResults = new Runnable() 
    {
        public void run()
        {
            try
            {
            	if (!mStringProcessCardResult.equalsIgnoreCase("OK"))
            	{
	            		TextUpdate.setText("Card Read Error"); 
	                    TextUpdate.setTextColor(Color.RED);
	                    ClearCardDataBuffer();
	                    ClearScreen();
	                    ClearData();
            	}
            	else
            	{
            		ValidateCardData();
            	}
            } catch (Exception ex) {}
            // Always returns to idle, even after an exception, so QueueMessage accepts the next
            // swipe's data.
            CurrentDeviceStatus = STATUS_IDLE;
            
        }
    };

    /**
     * Posted from onCreate to close the shared static progress dialog if one is left open.
     */
    private Runnable Initialize = new Runnable() 
    {
        public void run()
        {
            if (dialog != null)
            	dialog.dismiss();
        }
    };
    
    //----------------------------------------------------------------------------------------------
 
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ         = 2;
    public static final int MESSAGE_WRITE        = 3;
    public static final int MESSAGE_DEVICE_NAME  = 4;
    public static final int MESSAGE_TOAST        = 5;
	
	/**
	 * Static, so it is shared with other instances; ConnectLoop creates it lazily and uses it for
	 * the Authorizing message.
	 */
	public static ProgressDialog dialog = null;
	/**
	 * Takes the card text assembled by QueueMessage in ProcessMessage; ProcessCardData reads its
	 * masked track 2 and ClearCardDataBuffer clears it.
	 */
	private MagTekSCRA mMTSCRA;

	/**
	 * Raw swipe text copied in onReceiveMsgCardData; doProcessCardData checks its prefix and
	 * ValidateCardData splits it into fields.
	 */
	public String _strMSRData = null;
	private byte[] _MSRData = null;
	private boolean _isCardData = false;
	private ViewSwitcher switcher;
	ImageButton btnCash, btnCredit, btnSDR, btnAltPrice;
	Animation slide_in_left, slide_out_right, slide_in_right, slide_out_left;
	
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	/**
	 * Tracks shaking: mAccelCurrent is the magnitude of the acceleration vector, and mAccel is a
	 * decaying sum of its changes.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {

	      public void onSensorChanged(SensorEvent se) {
	        float x = se.values[0];
	        float y = se.values[1];
	        float z = se.values[2];
	        mAccelLast = mAccelCurrent;
	        mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
	        float delta = mAccelCurrent - mAccelLast;
	        // Each sample keeps 90 percent of the old value and adds the change; at rest the
	        // magnitude stays near 9.81 so mAccel decays toward 0, while a jolt from 9.8 to 15
	        // adds 5.2, past the 4.0 that ConnectLoop uses to re-arm the swipe.
	        mAccel = mAccel * 0.9f + delta;

	      }

	      public void onAccuracyChanged(Sensor sensor, int accuracy) {
	      }
	    };


	  /**
	   * Fetches the cash and credit lot counts for the current client and location into
	   * CurrentCounts, holding CountsUpdating at 1 while it runs; it is posted on mHandler, so it
	   * runs on the UI thread.
	   */
	  private Runnable UpdateCCounts = new Runnable() 
	  {
	      public void run() {
	    	  
	    	  CountsUpdating = 1;
	    	  String Url = "http://" + WorkingStorage.GetCharVal(Defines.UploadIPAddress,getApplicationContext()).replace(":80","") + "/../magtek.aspx?function=GetCashCreditCount&client=" + WorkingStorage.GetCharVal(Defines.ClientName,getBaseContext()).trim()
	        			 + "&location=" + WorkingStorage.GetCharVal(Defines.LastLocation,getBaseContext()).trim();
	    	
      	
	    	  Random r = new Random();
	    	  // 32 + nextInt(96) adds a value from 32 to 127, so requests sent one after another
	    	  // usually carry different query strings.
	    	  Url += "&bla=" + String.valueOf(32 + r.nextInt(96));
	    	  CurrentCounts = HTTPFileTransfer.HTTPGetPageContent(Url, getBaseContext());
	    	  // Short replies such as "12/7" are kept; anything longer than five characters, for
	    	  // example an error text, becomes "UNK".
	    	  if (CurrentCounts.length() > 5)
	    		  CurrentCounts = "UNK";
	    	  CountsUpdating = 0;
	    	  
	      }
	  };
	/**
	 * The calibration, AutoConfig and command-result callbacks required by uniMagReaderMsg are
	 * left empty; the AutoConfig path here uses a stored profile through doConnectUsingProfile
	 * instead.
	 */
	@Override
	public void onReceiveMsgToCalibrateReader() {

		
	}
	
	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(
			int progressValue) {
	}
	
    @Override
    public void onReceiveMsgAutoConfigProgress(int j, double k, String message) {
    }

	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {

		
	}


	float rssi = 0.0f;
	
    /**
     * Keeps rssi as a percentage of the GSM signal strength, which ValidateCardData adds to the
     * location sent to the server.
     */
    private class ClancyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            rssi = signalStrength.getGsmSignalStrength();
            if (rssi == 99)
            	rssi = 0;
            // The GSM value runs from 0 to 31, with 99 turned into 0 first; 31 gives 100, and 15
            // gives 15/31*100 = 48.39, cut to 48 and stored as 48.0.
            rssi = (int)((rssi/31)*100);
        }
    }
    
   /**
    * True from the arrival of card data until doProcessCardData finishes; ConnectLoop shows the
    * Authorizing dialog while it is set and dismisses it afterwards.
    */
   boolean Authorizing = false;
    
    ClancyPhoneStateListener myPhoneStateListener;
    TelephonyManager tm;

    /**  
	 * Opens a file from the res/raw directory and copies its contents to internal
	 * storage so that it can be opened as a file.
	 *
	 * @return The local path to the file
	 */
	private String getFileFromRaw() {
		// Copies the raw configuration resource into the app's files directory and returns that
		// file's path, or null if any step throws.
		String fileName = "idt_unimagcfg_1_15_1.xml";
		String fileNameWithPath = fileName;
		try {
			InputStream in = getResources().openRawResource(R.raw.idt_unimagcfg_1_15_1); 
			int length = in.available();
			byte [] buffer = new byte[length]; 
			in.read(buffer); 
			in.close(); 
			deleteFile(fileNameWithPath);
			FileOutputStream fout = openFileOutput(fileNameWithPath, MODE_PRIVATE);
			fout.write(buffer); 
			fout.close(); 
			File fileDir = this.getFilesDir();
			// The path is rebuilt from the parent and name of getFilesDir, which yields the files
			// directory itself, plus the file name written above.
			fileNameWithPath = fileDir.getParent() + File.separator + fileDir.getName();
			fileNameWithPath += File.separator + "idt_unimagcfg_1_15_1.xml";  
		} catch (Exception e) {
			e.printStackTrace();
			fileNameWithPath = null;
		}
		return fileNameWithPath;
	}
	
	


    /**
     * Timing state for ConnectLoop; init starts at 0, so the first call sees a very large gap and
     * counts a tick at once.
     */
    long init;
    long now;
    long time;

	private void InitializeUI() {

	}

	/**
	 * Reuses the existing reader if there is one, turns the music stream to its maximum, and loads
	 * the configuration copied by getFileFromRaw, warning with a toast when that copy is missing.
	 */
	private void InitializeReader() {
		if (myUniMagReader == null)
			myUniMagReader = new uniMagReader(this, this);
		myUniMagReader.setVerboseLoggingEnable(false);
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, 
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		myUniMagReader.registerListen();
		String fileNameWithPath = getFileFromRaw();
		if (!isFileExist(fileNameWithPath))
			Toast.makeText(getApplicationContext(), "raw XML not found", Toast.LENGTH_SHORT).show();
		else
			myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);
		myUniMagReader.loadingConfigurationXMLFile(true);
	}

   

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen and starts the reader, phone listener and counts; the order matters
        // because profileDatabase must be loaded before initializeReader reads the AutoConfig
        // flag.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);

        switcher = (ViewSwitcher) findViewById(R.id.profileSwitcher);
        slide_in_left = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left);
        slide_out_right = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right);
        slide_in_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
        slide_out_left = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
      
        switcher.setInAnimation(slide_in_right);
        switcher.setOutAnimation(slide_out_left);
        
        
  
        /*** Initialize uniMag reader. ***/
        profileDatabase = new ProfileDatabase(this);
        profileDatabase.initializeDB();
        // Must be read before initializeReader is called below, which chooses the configuration
        // source from this flag.
        isUseAutoConfigProfileChecked = profileDatabase.getIsUseAutoConfigProfile();
        
        /*
		 * Initialize the layout for the alternate pricing buttons.
		 */
		BuildLinearLayout();
        InitializeUI();
        initializeReader(uniMagReader.ReaderType.UM_OR_PRO);
        // Closes the progress dialog and re-enables the button of StartForm through its static
        // fields, so StartForm must have set them before this screen opens.
        StartForm.dialog.dismiss();
        StartForm.contButton.setEnabled(true);
        
       myPhoneStateListener = new ClancyPhoneStateListener();
        tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

    	
        img = (ImageView) findViewById(R.id.image_menuback);
        
        
        textStatus = (TextView) findViewById(R.id.textStatus);
        textCounts = (TextView) findViewById(R.id.textCounts);
        textPrinter = (TextView) findViewById(R.id.textPrinter);
        textReader = (TextView) findViewById(R.id.textReader);
        textPrinterStatus = (TextView) findViewById(R.id.textPrinterStatus);
        textReaderStatus = (TextView) findViewById(R.id.textReaderStatus);
        TextUpdate = (TextView) findViewById(R.id.textProgress);
        btnCash = (ImageButton) findViewById(R.id.btncash); 
        btnCredit = (ImageButton) findViewById(R.id.btncredit); 
        btnSDR = (ImageButton) findViewById(R.id.btnsdr); 
        btnAltPrice = (ImageButton) findViewById(R.id.btnaltprice);
        
        // Each payment button is hidden when its setting is "0"; the alternate price button is
        // shown only when AltPrice is exactly "Y".
        if (WorkingStorage.GetCharVal(Defines.Cash, getApplicationContext()).equals("0"))
        {
        	btnCash.setVisibility(View.INVISIBLE);
        }
         if (WorkingStorage.GetCharVal(Defines.Credit, getApplicationContext()).equals("0"))
         {
        	 btnCredit.setVisibility(View.INVISIBLE);
         }
          if (WorkingStorage.GetCharVal(Defines.SDR, getApplicationContext()).equals("0"))
          {
        	  btnSDR.setVisibility(View.INVISIBLE);
          }
        if (WorkingStorage.GetCharVal(Defines.AltPrice, getApplicationContext()).equals("Y"))
        {
        	btnAltPrice.setVisibility(View.VISIBLE);
        }
        else
        {
        	btnAltPrice.setVisibility(View.INVISIBLE);
        }
        
        

        
        // Both readings start at gravity so the first sensor sample produces a change near zero
        // instead of a jump of about 9.81.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    
        
        // First lot count request, 100 ms after creation; ConnectLoop then refreshes it
        // periodically.
        mHandler.postDelayed(UpdateCCounts, 100);
        
        // "Idle" is set only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null)
        {
        	TextUpdate.setText("Idle");
        	TextUpdate.setTextColor(Color.BLACK);
        }
        
	    btnCash.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	        	
	        	// A tap does nothing unless the printer is connected (status 3) or printing is
	        	// disabled; otherwise the button is disabled and greyed until PrintPost restores
	        	// it.
	        	if (CurrentPrinterStatus == 3 || WorkingStorage.GetCharVal(Defines.DisablePrinter, getApplicationContext()).equals("1"))
    			{
		        	mDialog = new ProgressDialog(v.getContext());
		        	mDialog.setMessage("Getting receipt...");
		        	mDialog.setCancelable(true);
		        	mDialog.show();
		        	btnCash.setEnabled(false);
		    		btnCash.setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
		        	mHandler.postDelayed(PrintPost, 100);
	        	}
	        }
	    });
	    // Draws the pressed tint on touch down and consumes it; on release it clicks only while
	    // the button is enabled, so a tap during a pending cash sale does not start a second one.
	    btnCash.setOnTouchListener(new View.OnTouchListener(){
	    	  
	    	  	@Override
	    	  	public boolean onTouch(View v, MotionEvent me) {
	    	  		if (me.getAction() == MotionEvent.ACTION_DOWN)
	    	  		{
	    	  			btnCash.setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
	    	  			return true;
	    	  		}
	    	  		else
	    	  		if (me.getAction() == MotionEvent.ACTION_UP && btnCash.isEnabled() == true)
	    	  		{
	    	  			btnCash.performClick();
	    	  			return true;
	    	  		}
	    	  		else
	    	  		if (me.getAction() == MotionEvent.ACTION_MOVE)
	    	  		{
	    	  			btnCash.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
	    	  		}
	    	  		return false;
	    	  		
	    	  	}});
	    
	    btnCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The disable and enable happen in the same call, so the button is never left
            	// disabled; the click only arms the reader for a swipe.
            	btnCredit.setEnabled(false);
            	TextUpdate.setText("");
            	myUniMagReader.registerListen();
            	myUniMagReader.startSwipeCard();
            	btnCredit.setEnabled(true);
            }
        });
	    // Same touch handling as the cash button, except that release always clicks because the
	    // credit button is not disabled between uses.
	    btnCredit.setOnTouchListener(new View.OnTouchListener(){
	    	  
	    	  	@Override
	    	  	public boolean onTouch(View v, MotionEvent me) {
	    	  		if (me.getAction() == MotionEvent.ACTION_DOWN)
	    	  		{	
	    	  			btnCredit.setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
	    	  			return true;
	    	  		}
	    	  		else
	    	  		if (me.getAction() == MotionEvent.ACTION_UP)
	    	  		{	
	    	  			btnCredit.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
	    	  			btnCredit.performClick();
	    	  			return true;
	    	  		}
	    	  		else
	    	  		if (me.getAction() == MotionEvent.ACTION_MOVE)
	    	  			btnCredit.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
	    	  		return false;
	    	  	}});
	    
	    
	    // Opens PermitForm; the button is re-enabled right after startActivity returns.
	    btnSDR.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	btnSDR.setEnabled(false);
	        	
                Intent myIntent = new Intent(getApplicationContext(), PermitForm.class);
                startActivity(myIntent);
                
                btnSDR.setEnabled(true);
            }
        });
	    // Shows the pricing page built by BuildLinearLayout and leaves the button disabled; the
	    // price buttons and Back button on that page re-enable it.
	    btnAltPrice.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	btnAltPrice.setEnabled(false);
	        	
	        	
	        	
	        	switcher.showNext();
	        	
	        	// Swaps the animations after the forward switch so the next showPrevious slides
	        	// the other way; the page's buttons set them back again.
	        	switcher.setInAnimation(slide_in_left);
		        switcher.setOutAnimation(slide_out_right);
                
            }
        });
	    btnSDR.setOnTouchListener(new View.OnTouchListener(){
	    	  
	    	  	@Override
	    	  	public boolean onTouch(View v, MotionEvent me) {
	    	  		if (me.getAction() == MotionEvent.ACTION_DOWN)
	    	  		{
	    	  			btnSDR.setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.SRC_ATOP);
	    	  			return true;
	    	  		}
	    	  		else
	    	  		if (me.getAction() == MotionEvent.ACTION_UP)	
	    	  		{
	    	  			btnSDR.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
	    	  			btnSDR.performClick();
	    	  			return true;
	    	  		}else
	    	  		if (me.getAction() == MotionEvent.ACTION_MOVE)	
	    	  			btnSDR.setColorFilter(Color.argb(0, 155, 155, 155), PorterDuff.Mode.DARKEN);
	    	  		return false;
	    	  	}});
	    	    
	    	    // The adapter used for the enable and wait loop below; when it is null, the loop
	    	    // is skipped and BluetoothAdapterEnabled ends false.
	    	    BluetoothAdapter mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
	    		final Handler handler = new Handler();
	    		// Created but never started
	    		Thread t1 = new Thread()
	    	    {
	    	          @Override
	    	          public void run()
	    	          {
	    	                  handler.post( new Runnable()
	    	                  {
	    	                  @Override
	    	                  public void run()
	    	                  {
	    	    	    			String Url = "http://" + WorkingStorage.GetCharVal(Defines.UploadIPAddress,getBaseContext()) + "/../magtek.aspx?function=GetCashCreditCount&client=" + WorkingStorage.GetCharVal(Defines.ClientName,getBaseContext()).trim()
	    	    	    			+ "&location=" + WorkingStorage.GetCharVal(Defines.LastLocation,getBaseContext()).trim();
	    	    	    			
	    	    	    		   	String result = HTTPFileTransfer.HTTPGetPageContent(Url, getBaseContext());
	    	    	    		   	textCounts.setText("Lot Count(Cash/CC): " + result);
	    	    	    		   	if (!isInterrupted())
	    	    	    		   	{
	    	    	    		   		textCounts.setText("");
	    	    	    		   	}
	    	    	    		   	if (result.equals(""))
	    	    	    		   	{
	    	    	    		   		textCounts.setText("");
	    	    	    		   	}
	    	    	              }
	    	                  });
	    	          }
	    	    };
	

	   // Closes any leftover static dialog 100 ms after creation.
	   mHandler.postDelayed(Initialize, 100);
		 
		
		   
		
		    // Asks the adapter to turn on, then the loop below waits in 100 ms steps on the UI
		    // thread until it is on or the menu Back item sets ForceOutOfEnableLoop.
		    if (mBluetoothAdapter != null)
		    {
		        mBluetoothAdapter.enable();
		    }
		    
		    while (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && !ForceOutOfEnableLoop)
		    {
		        try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
		    
		    // Decides once whether timer ticks may run ConnectLoop for the life of this activity.
		    BluetoothAdapterEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
   }
    
    /**
     * Creates the chat service that reports through mBTHandler; ConnectLoop uses it only when it
     * and BTReaderDevice are both set.
     */
    private void setupReader() {
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mBTHandler);
    }
    
    /**
     * With Bluetooth on, starts printer detection after 100 ms and the ConnectLoop timer after 3.5
     * s at 500 ms intervals; with Bluetooth off it only requests enabling, and no timer runs for
     * this start.
     */
    @Override
    public void onStart() {
        super.onStart();
	    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter != null)
	    {
		    if (mBluetoothAdapter.isEnabled())
		    {
		    	mHandler.postDelayed(mDetectBT, 100);
		    	
		    	// A new Timer is needed on each start because onStop cancels the previous one.
		    	timer = new Timer();
				MyTimerTask myTask = new MyTimerTask();
				timer.schedule(myTask, 3500, 500);
		    }
	        else
	        {
	            mBluetoothAdapter.enable();
	        }
	    }
    }
    
    /**
     * Stops the timer, closes any printer socket after 100 ms and stops swipe listening; onStart
     * restarts detection and the timer.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	timer.cancel();
    	if (tmpBTSocket != null)
    	{
    		mHandler.postDelayed(mCloseBT, 100);
    	}
    	myUniMagReader.stopSwipeCard();
		myUniMagReader.unregisterListen();
    }
    

    ImageView img;
    /**
     * BACK is not passed to the superclass; it only shows the img overlay, which ConnectLoop hides
     * again on its next status pass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        	if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            	img.setVisibility(View.VISIBLE);
            } else {
                consumed = super.onKeyDown(keyCode, event);
            }
        

        return consumed;
    }
    
            
    /**
     * Holds the screen in portrait whenever the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Hands an open printer socket to the next instance through getLastNonConfigurationInstance,
     * and otherwise returns the superclass value.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (tmpBTSocket != null) 
            return tmpBTSocket;
        else
            return super.onRetainNonConfigurationInstance();
    }
 
	//----------------------------------------------------------------------------------------------
	    
    private String mStringCardDataBuffer;
    /**
     * Result text from ProcessCardData, read by mUIUpdateProcessCardResults on the UI thread.
     */
    private String mStringProcessCardResult;
    /**
     * Posted one second after swipe data arrives. Only data starting with %B is sent to
     * ValidateCardData, after which the reader is re-armed unless BatterySave is YES; other data
     * shows Bad Read and re-arms at once.
     */
    private Runnable doProcessCardData = new Runnable(){

    	@Override
		public void run() {
    		if (_strMSRData.startsWith("%B"))
    		{
    			ValidateCardData();
	            if (!WorkingStorage.GetCharVal(Defines.BatterySave, getApplicationContext()).equals("YES"))
    			{
          		  	myUniMagReader.registerListen();
  		    		myUniMagReader.startSwipeCard();
    			}
    			else
    			{
    				myUniMagReader.stopSwipeCard();
    				myUniMagReader.unregisterListen();
    				textReaderStatus.setTextColor(Color.BLACK);
		    		textReaderStatus.setText("Press CREDIT");
    			}
    		}
    		else
    		{
    			TextUpdate.setText("Bad Read"); 
       	        TextUpdate.setTextColor(Color.RED);
    	        myUniMagReader.registerListen();
    			myUniMagReader.startSwipeCard();
      	        
    		}
		
			// Cleared in both branches so ConnectLoop dismisses the Authorizing dialog on its next
			// tick.
			Authorizing = false;
		}
	};

    /**
     * Empties the text buffer that QueueMessage appends chunks to.
     */
    private void ClearMessageBuffer() 
    {
        mStringCardDataBuffer = "";                
    }
    
    private void ClearCardDataBuffer() 
    {
        mMTSCRA.clearCardData(); 
    }
    
    private void ClearData() 
    {
        mStringProcessCardResult = "";
    }

	private void ClearScreen()
    {
        
    }
	
    /**
     * Returns "OK" when the masked track 2 is non-empty and is not ";E?", otherwise an error text;
     * any exception becomes "Error: " plus its message.
     */
    private String ProcessCardData() 
    {
        String strResult;        
        try 
        { 
	            if (mMTSCRA.getTrack2Masked().length() > 0 && !mMTSCRA.getTrack2Masked().equalsIgnoreCase(";E?"))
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
            strResult = "Error: " + ex.getMessage();
        }
        
        return strResult;
    }
    
    /**
     * Hands the complete buffered message to mMTSCRA, empties the buffer and starts processing; an
     * exception is returned as "Error: " plus its message.
     */
    private String ProcessMessage() 
    {
        String strResult = "OK";
        try 
        { 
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
        
	/**
	 * Clears the previous result and processes the card on a new thread, then posts the result
	 * back to the UI thread through mUIProcessCardHandler.
	 */
	private void evCardDataReceived()
    {
        ClearData();
        ClearScreen();
                
        Thread tProcessCardData = new Thread()
        {
          public void run()
          {
	          // While the status is STATUS_PROCESSCARD, QueueMessage drops incoming chunks and
	          // clears the buffer.
	          CurrentDeviceStatus = STATUS_PROCESSCARD;
	          mStringProcessCardResult = ProcessCardData();                
	          mUIProcessCardHandler.post(mUIUpdateProcessCardResults);            
          }
        }; 

        tProcessCardData.start();
    }
	
    /**
     * A message is complete when its last character is a carriage return (13); "abc\r" is
     * complete, while "abc" and "" are not.
     */
    private boolean IsCompleteMessage(String lpstrData) 
    {
        try
        {
            if (lpstrData.length() > 0)
            {
                if (Character.toString((char)13).compareTo(Character.toString(lpstrData.charAt(lpstrData.length() - 1))) == 0)
                {
                    return true;
                }
            }
        }
        catch (Exception ex){}
        
        return false;
    }
    
    /**
     * Appends non-empty chunks while idle and processes the buffer once it ends in a carriage
     * return; in any other state it discards the chunk and the buffered text.
     */
    private String QueueMessage(String lpstrData) 
    {
        String strResult = "OK";
        try 
        { 
            if (CurrentDeviceStatus == STATUS_IDLE)
            {
            	if (lpstrData.length() > 0)
                {
                    mStringCardDataBuffer += lpstrData;
                    if (IsCompleteMessage(mStringCardDataBuffer)) 
                    {
                        ProcessMessage();
                    }
                }
            }
            else 
            {
                // Data arriving while a card is being processed is thrown away with whatever was
                // already buffered.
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
 * Sends the swiped card to the server's AuthDirect function with the fee, client, location, user
 * and unit details, then shows the outcome; on APPROVED it records a CREDIT transaction, stores
 * the permit and prints.
 */
private void ValidateCardData()
{
	myUniMagReader.stopSwipeCard();
	String info = _strMSRData.replaceAll(" ", "%20");
	DecimalFormat dec = new DecimalFormat("0.00");
	// The fee is LastFee unless a CurrentFee is set while AltPrice is "Y"; it is formatted to two
	// places, so 5 becomes "5.00".
	float fee = Float.valueOf(WorkingStorage.GetCharVal(Defines.LastFee, getBaseContext()));
	if (!WorkingStorage.GetCharVal(Defines.CurrentFee, getBaseContext()).equals("") && WorkingStorage.GetCharVal(Defines.AltPrice, getBaseContext()).equals("Y"))
	{
		fee = Float.valueOf(WorkingStorage.GetCharVal(Defines.CurrentFee, getBaseContext()));
	} 
	String lfee = dec.format(fee);
	
	PackageInfo pinfo = null;
	String vehinfo = "";
	try {
	     pinfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
	} catch (Exception e) {}
	
	// Unit number and app version joined with a colon, for example "12:" followed by the
	// versionName.
	vehinfo = WorkingStorage.GetCharVal(Defines.UnitNo, getBaseContext()) + ":" + pinfo.versionName + vehinfo;
	
	String Username = WorkingStorage.GetCharVal(Defines.Username, getBaseContext());
	
	
	String Url = "http://" + WorkingStorage.GetCharVal(Defines.UploadIPAddress,getBaseContext()) + "/../magtek.aspx?function=AuthDirect&FEE=" + lfee;
	
	// The swipe is split at '^'; for "%B1234^A%20B^5678xyz?" tk1 is "1234", tk2 is "A%20B" and tk3
	// is the first four characters of the third field, "5678".
	String tmp = info.split("\\^")[0];
	Url += "&tk1=" + tmp.replaceAll("%B", "");
	tmp = info.split("\\^")[1];
	Url += "&tk2=" + tmp.replaceAll("\\?", "");
	tmp = info.split("\\^")[2];
	Url += "&tk3=" + tmp.replaceAll("\\?", "").substring(0,4);
	
	Url += "&CLIENT=" + WorkingStorage.GetCharVal(Defines.ClientName,getBaseContext()).trim();
	String loc = WorkingStorage.GetCharVal(Defines.LastLocation,getBaseContext()).trim();
	
	// Location, network type and signal percentage, for example "LotA LTE 48.0%25", where %25 is
	// the URL-encoded percent sign.
	Url += "&LOC=" + loc.trim() + " " + GetNetwork(getBaseContext()) + " " + String.valueOf(rssi) + "%25";
	Url += "&user=" + Username.trim();
	Url += "&vi=" + vehinfo;
	
	
	String result = HTTPFileTransfer.HTTPGetPageContent(Url, getBaseContext());
	
	// The reply is colon-separated: the first field is the status and, when approved, the second
	// is the permit number.
	String[] arrResult = result.split(":");
	if (arrResult.length > 0)
	{
		 // Stores the last four characters of the first field; "%B1234567" gives "4567", which the
		 // receipt lines show after a row of #.
		 WorkingStorage.StoreCharVal(Defines.LastLastFour, info.split("\\^")[0]
				 .substring(info.split("\\^")[0].length() - 4, info.split("\\^")[0].length()), getBaseContext());
	if (arrResult[0].equals("APPROVED"))
	{
		TextUpdate.setText("APPROVED"); 
        TextUpdate.setTextColor(Color.GREEN);
		WorkingStorage.StoreCharVal(Defines.LastPermit, arrResult[1], getBaseContext());
		WorkingStorage.StoreCharVal(Defines.LastTenderType, "CREDIT", getBaseContext());
		
		// The recorded transaction keeps the status, permit and trimmed location, for example
		// "APPROVED:555:LotA".
		result = arrResult[0] + ":" + arrResult[1]  + ":" + loc.trim();
		PermitTrans.WriteTransaction(result, "CREDIT", getApplicationContext());
		
		TextUpdate.setText("  Printing Receipt...");
		
		if (!WorkingStorage.GetCharVal(Defines.DisablePrinter, getBaseContext()).equals("1"))
		{
			
			Print(false);
			
		}else
		{
			WorkingStorage.StoreCharVal(Defines.CurrentFee, "", getApplicationContext());
		}
		
		// Shows the permit number and the stored last four digits, and refreshes lot counts 100 ms
		// later.
		TextUpdate.setText("CREDIT Receipt: " + result.split(":")[1] + "\r\n#############" + WorkingStorage.GetCharVal(Defines.LastLastFour, getBaseContext())); 
		mHandler.postDelayed(UpdateCCounts, 100);

     }
	else
	if (arrResult.length > 1 && arrResult.length > 2 && arrResult[2].contains("DUPLICATE"))
	{
		// Chosen when the third reply field contains DUPLICATE; no transaction is written and
		// nothing is printed.
		TextUpdate.setText("DUPLICATE ATTEMPT\r\nCard has already been charged\r\n" + arrResult[2] + "\r\n#############" + WorkingStorage.GetCharVal(Defines.LastLastFour, getBaseContext())); 
        TextUpdate.setTextColor(Color.GREEN);
	}
	else
	{
        // Replies whose status starts with ERROR show a generic retry message; any other status is
        // shown with the card's last four.
        if (arrResult[0].startsWith("ERROR"))
		   TextUpdate.setText("Process Error\r\nTry Again"); 
        else
           TextUpdate.setText("ERROR:" + arrResult[0] + "\r\n#############" + WorkingStorage.GetCharVal(Defines.LastLastFour, getBaseContext())); 
        TextUpdate.setTextColor(Color.RED);
	}
   }
     else
    {
            TextUpdate.setText("UNABLE TO PROCESS TRANSACTION: TRY AGAIN"); 
    		result = arrResult[0] + ":" + arrResult[1]  + ":" + loc.trim();
    }
}
	
private ProfileDatabase profileDatabase = null;	

/**
 * Grants permission types 0, 1, 2 and 4 and refuses 8 and every other value.
 */
@Override
public boolean getUserGrant(int permissionType, String content) {
	switch (permissionType)
	{
		case 0:
			return true;
			
		case 1:
			return true;
			
		case 2:
			return true;
			
		case 4:
			return true;
		case 8:
			return false;
	}
	return false;
}

@Override
public void onReceiveMsgCardData(byte cardHolderStatus,
		byte[] msrBuffer) {

	// Only bit 0x04 of the status is tested, so the value is either 0 or 4 and one of the two
	// branches below always copies the buffer into _strMSRData.
	byte _check = (byte) (cardHolderStatus & 0x04);
	 handler.post(doShowWait);
	 
	if(_check == (byte)0x00)
	{
		_strMSRData = new String(msrBuffer);
	}

	if(_check == (byte)0x04)
	{
		_strMSRData = new String(msrBuffer);
	}

	// A separate byte copy of the buffer is kept in _MSRData.
	_MSRData = null;

	_MSRData = new byte[msrBuffer.length];
	System.arraycopy(msrBuffer, 0, _MSRData, 0, msrBuffer.length);

	 _isCardData = true;
	 Authorizing = true;
	 // Authorizing makes ConnectLoop show the dialog, and the card is processed one second later
	 // on the UI thread.
	 handler.postDelayed(doProcessCardData, 1000);
}

/**
 * Connect and disconnect are acted on only when they change ReaderDisconnected, so repeated
 * callbacks do not restart the reader twice.
 */
@Override
public void onReceiveMsgConnected() {
	if (ReaderDisconnected)
		handler.post(doShowConnected);
}

@Override
public void onReceiveMsgDisconnected() {
	if (!ReaderDisconnected)
		handler.post(doShowDisconnect);
		
}

/**
 * Failure, processing and SD card callbacks need no action here.
 */
@Override
public void onReceiveMsgFailureInfo(int arg0, String arg1) {
	
}

@Override
public void onReceiveMsgProcessingCardData() {

}

@Override
public void onReceiveMsgSDCardDFailed(String arg0) {

}



/**
 * Timeout, connect and swipe-prompt callbacks only post their label Runnables to handler.
 */
@Override
public void onReceiveMsgTimeout(String arg0) {
	handler.post(doShowTimeout);
}

@Override
public void onReceiveMsgToConnect() {

	
	handler.post(doShowConnecting);
}
@Override
public void onReceiveMsgToSwipeCard() {
	 handler.post(doShowSwipe);
}

	
	
    

    
    /**
     * Maps the current mobile network type to a short label, and returns "Unknown" for types not
     * listed; the context parameter is not used, as the activity's own telephony service is
     * queried.
     */
    public String GetNetwork(Context context) {
        String mob_type = "Unknown";
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    int networkType = tm.getNetworkType();
    switch (networkType) {
    case TelephonyManager.NETWORK_TYPE_1xRTT:
    	mob_type = "1xRTT";
        break;
    case TelephonyManager.NETWORK_TYPE_CDMA:
    	mob_type = "CDMA";
        break;
    case TelephonyManager.NETWORK_TYPE_EDGE:
    	mob_type = "EDGE";
        break;
    case TelephonyManager.NETWORK_TYPE_EVDO_0:
    	mob_type = "EVDO.0";
        break;
    case TelephonyManager.NETWORK_TYPE_EVDO_A:
    	mob_type = "EVDO.A";
        break;
    case TelephonyManager.NETWORK_TYPE_GPRS:
    	mob_type = "GPRS";
        break;
    case TelephonyManager.NETWORK_TYPE_HSDPA:
    	mob_type = "HSDPA";
        break;
    case TelephonyManager.NETWORK_TYPE_HSPA:
    	mob_type = "HSPA";
        break;
    case TelephonyManager.NETWORK_TYPE_HSUPA:
    	mob_type = "HSUPA";
        break;
    case TelephonyManager.NETWORK_TYPE_UMTS:
    	mob_type = "UMTS";
        break;
    case TelephonyManager.NETWORK_TYPE_EHRPD:
    	mob_type = "eHRPD";
        break;
    case TelephonyManager.NETWORK_TYPE_EVDO_B:
    	mob_type = "EVDO.B";
        break;
    case TelephonyManager.NETWORK_TYPE_HSPAP:
    	mob_type = "HSPA+";
        break;
    case TelephonyManager.NETWORK_TYPE_IDEN:
    	mob_type = "iDen";
        break;
    case TelephonyManager.NETWORK_TYPE_LTE:
    	mob_type = "LTE";
        break;
}
    
		return mob_type;
    	
    }
	

	/**
	 * Opens a file from the res/raw directory and copies its contents to internal
	 * storage so that it can be opened as a file.
	 *
	 * @return The local path to the file
	 */
	private String getXMLFileFromRaw(String fileName) {
		// Copies the default configuration resource into the files directory under fileName and
		// returns its full path, or null if any step throws.
		String fileNameWithPath = fileName;
		try {
			InputStream in = getResources().openRawResource(R.raw.idt_unimagcfg_default); 
			int length = in.available();
			byte [] buffer = new byte[length]; 
			in.read(buffer); 
			in.close(); 
			deleteFile(fileNameWithPath);
			FileOutputStream fout = openFileOutput(fileNameWithPath, MODE_PRIVATE);
			fout.write(buffer); 
			fout.close(); 
			File fileDir = this.getFilesDir();
			fileNameWithPath = fileDir.getParent() + File.separator + fileDir.getName();
			// The returned name is fixed rather than taken from fileName, which matches because
			// the only caller passes that same name.
			fileNameWithPath += File.separator + "idt_unimagcfg_default.xml";  
		} catch (Exception e) {
			e.printStackTrace();
			fileNameWithPath = null;
		}
		return fileNameWithPath;
	}
	
	/**
	 * Supplies the default configuration name to getXMLFileFromRaw.
	 */
	private String getConfigurationFileFromRaw() {
		String fileName = "idt_unimagcfg_default.xml";
		return getXMLFileFromRaw(fileName);
	}
	
	/**
	 * Returns false for a null path, so a failed copy counts as a missing file.
	 */
	private boolean isFileExist(String fileNameWithPath) { 
		if (fileNameWithPath != null) {
			File file = new File(fileNameWithPath);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}
	
    /**
	 * Initializes the uniMag reader, which involves creating a reader instance,
	 * setting the audio volume to maximum, and loading the configuration XML file.
	 */
	private void initializeReader(uniMagReader.ReaderType readerType) {
		// Creates a new reader of the given type on each call, including after every disconnect,
		// then turns the music stream to maximum and chooses its configuration.
		myUniMagReader = new uniMagReader(this, this, readerType);
		
		if (myUniMagReader != null) {
			myUniMagReader.setVerboseLoggingEnable(true);
			myUniMagReader.registerListen();
			
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC, 
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        
	        // Load the default or AutoConfig configuration XML file
	        
	        String fileNameWithPath = getConfigurationFileFromRaw();
	        // A missing copy leaves the path null before it is handed to the reader.
	        if (!isFileExist(fileNameWithPath)) fileNameWithPath = null;
			
			// With the AutoConfig option on, a stored profile is loaded and a connect with it is
			// posted; without a stored profile only a toast is shown.
			if (isUseAutoConfigProfileChecked) {
				if (profileDatabase.updateProfileFromDB()) {
					profile = profileDatabase.getProfile();
					Toast.makeText(this, "AutoConfig profile has been loaded.", Toast.LENGTH_LONG).show();
					handler.post(doConnectUsingProfile);
				}
				else {
					Toast.makeText(this, "No profile found. Please run AutoConfig first.", Toast.LENGTH_LONG).show();
				}
			}
			else {
				myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);
				myUniMagReader.loadingConfigurationXMLFile(true);
			}
			
			// These two calls run in every case, so the default XML is set and loaded even after a
			// stored profile was chosen.
			myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);
			myUniMagReader.loadingConfigurationXMLFile(true);
		}
	}
	
    /*** AutoConfig related ***/
	private Runnable doConnectUsingProfile = new Runnable(){
		// Waits one second on the thread that runs handler, then connects with the stored profile.
		@Override
		public void run() {
			if (myUniMagReader != null) {
				try {
					// This pause holds that thread for the whole second.
					Thread.sleep(1000); // Delay for 1 second.
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	
				myUniMagReader.connectWithProfile(profile);
			}
		}
	};
    
	/**
	 * Stops swiping and the signal and accelerometer listeners while paused; onResume restarts
	 * them.
	 */
	@Override
	protected void onPause() {		
		if (myUniMagReader != null) {
			myUniMagReader.stopSwipeCard();
			textReaderStatus.setText("Paused");
		}
		
		tm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}
	
	
	/**
	 * Re-registers the reader and re-arms the swipe unless BatterySave is YES, then restores the
	 * signal and accelerometer listeners.
	 */
	@Override
	protected void onResume()
	{
		if (myUniMagReader != null) {
			myUniMagReader.registerListen();
			textReaderStatus.setTextColor(Color.BLACK);
            if (!WorkingStorage.GetCharVal(Defines.BatterySave, getApplicationContext()).equals("YES"))
            	myUniMagReader.startSwipeCard();
            else
            {
            	textReaderStatus.setTextColor(Color.BLACK);
		    	textReaderStatus.setText("Press CREDIT");
            }
		}
		tm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}
    
    
    /**
     * Builds the menu and ticks the printer-open, battery-save and printer-disabled items from the
     * stored settings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.permitform_menu, menu);
    	if (WorkingStorage.GetCharVal(Defines.KeepPrinterOpen, 
    			getApplicationContext()).equals("YES"))
    		menu.findItem(R.id.keep_prn_open).setChecked(true);
    	
    	if (WorkingStorage.GetCharVal(Defines.BatterySave, 
    			getApplicationContext()).equals("YES"))
    		menu.findItem(R.id.mnu_batterysave).setChecked(true);
    	if (WorkingStorage.GetCharVal(Defines.DisablePrinter, 
    			getApplicationContext()).equals("1"))
    		menu.findItem(R.id.mnu_disable_prn).setChecked(true);
    	
        return true;
    }
 
    /**
     * Rebuilds the menu each time it opens so the ticks follow current settings, hiding reprint
     * when AllowReprint is "N" and price refresh when AltPrice is "N".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.permitform_menu, menu);
        if (WorkingStorage.GetCharVal(Defines.KeepPrinterOpen, 
    			getApplicationContext()).equals("YES"))
    		menu.findItem(R.id.keep_prn_open).setChecked(true);
    	
    	if (WorkingStorage.GetCharVal(Defines.BatterySave, 
    			getApplicationContext()).equals("YES"))
    		menu.findItem(R.id.mnu_batterysave).setChecked(true);
    	if (WorkingStorage.GetCharVal(Defines.DisablePrinter, 
    			getApplicationContext()).equals("1"))
    		menu.findItem(R.id.mnu_disable_prn).setChecked(true);
    	if (WorkingStorage.GetCharVal(Defines.AllowReprint, getApplicationContext()).equals("N"))
    		menu.findItem(R.id.mnu_reprint).setVisible(false);
    	
    	if (WorkingStorage.GetCharVal(Defines.AltPrice, getApplicationContext()).equals("N"))
    		menu.findItem(R.id.mnu_refresh_pricing).setVisible(false);
        return true;
    }
    
    /**
     * Responds to a menu item selection.
     */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	        // Totals, reset, Back and disabling the printer go through GetPassword; the toggles
	        // write their settings straight to WorkingStorage and flip the item's check mark.
	        switch (item.getItemId()) {
	        	case R.id.mnu_totals:
	        		GetPassword(ACTION_VIEW_TOTALS);
	        		return true;
	        	case R.id.mnu_reset:
	        		GetPassword(ACTION_RESET_TOTALS);
	        		return true;
	        	case R.id.mnu_reprint:
	        		Print(true);
	        		return true;
	        	case R.id.mnu_dlpermits:
	        		HTTPFileTransfer.DownloadPermits(getApplicationContext());
	        		return true;
	        	case R.id.mnu_refresh_pricing:
	        		ClearLayout((LinearLayout) 
		        			findViewById(R.id.linearlayout_main));
	        		return true;
	        	case R.id.menu_back:
	        		// Also releases the Bluetooth wait loop in onCreate before asking for the
	        		// password.
	        		ForceOutOfEnableLoop = true;
	        		GetPassword(ACTION_LOGOUT_BACK);
	        		return super.onOptionsItemSelected(item);
	        	case R.id.keep_prn_open:
	        		if (item.isChecked())
	        		{
	        			if (tmpBTSocket != null)
	        			mHandler.postDelayed(mCloseBT, 7000);
	        			WorkingStorage.StoreCharVal(Defines.KeepPrinterOpen, "NO", getApplicationContext());
	        			item.setChecked(false);
	        		}
	        		else
	        		{
	        			WorkingStorage.StoreCharVal(Defines.KeepPrinterOpen, "YES", getApplicationContext());
	        			item.setChecked(true);
	        		}
	        		return true;
	        	// Closes any open printer socket after 7 s and opens UnitNumberForm to pair a
	        	// device.
	        	case R.id.mnu_pair:
	        		if (tmpBTSocket != null)
	        			mHandler.postDelayed(mCloseBT, 7000);
	        		Intent myIntent = new Intent(getApplicationContext(), UnitNumberForm.class);
	                startActivityForResult(myIntent, 0);
	        		return true;
	        	case R.id.mnu_batterysave:
	        		if (item.isChecked())
	        		{
	        			WorkingStorage.StoreCharVal(Defines.BatterySave, "NO", getApplicationContext());
	        			item.setChecked(false);
	        		}
	        		else
	        		{
	        			WorkingStorage.StoreCharVal(Defines.BatterySave, "YES", getApplicationContext());
	        			item.setChecked(true);
	        		}
	        		return true;
	        	case R.id.mnu_disable_prn:
	        		// Turning the printer back on needs no password; status 2 shows Off and stops
	        		// ConnectLoop from starting a second detection while mDetectBT is pending.
	        		if (item.isChecked())
	        		{
	        			WorkingStorage.StoreCharVal(Defines.DisablePrinter, "0", getApplicationContext());
	        			item.setChecked(false);
	        			CurrentPrinterStatus = 2;
			        	mHandler.postDelayed(mDetectBT, 100);
			        	
	        		}
	        		else
	        		{
	        			GetPassword(ACTION_DISABLE_PRINTER);
	        		}
	        		
	        		return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }
	 
	 /**
	  * Shows a numeric password dialog and, when the entry matches the stored remote password, or
	  * a built-in default when that is empty, runs the action given by Action.
	  */
	 private void GetPassword(int Action)
     {
             String text = "Enter Password:";
             final View textEntryView = LayoutInflater.from(this).inflate(R.layout.pswd_dialog, null);
             
             TextView textAlertMins = (TextView) textEntryView.findViewById(R.id.textDlgPassword); 
             textAlertMins.setText(text);
             
             final EditText editDLGEntry = (EditText) textEntryView.findViewById(R.id.pswd_dialog_text_entry);
             editDLGEntry.setRawInputType(InputType.TYPE_CLASS_NUMBER);  
             editDLGEntry.setInputType(InputType.TYPE_CLASS_NUMBER);  
             
             new AlertDialog.Builder(this)
             .setIcon(R.drawable.lock)
             .setTitle("Event Parking")
             .setView(textEntryView)
             .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {

             	inPasswordPrompt = false;
                 EditText textAlertMins = (EditText) textEntryView.findViewById(R.id.pswd_dialog_text_entry);
                 
                     String pswd = "";
                     try 
                     {
                         pswd = textAlertMins.getText().toString();
                     } 
                     catch (Exception e) 
                     {
                     	Log.i("increments", e.getMessage());
                     }
                     String admin = WorkingStorage.GetCharVal(Defines.RemotePasswordVal, getApplicationContext());
                     // A wrong password closes the dialog with no message and no action.
                     if (pswd.equals(admin.equals("") ? "252629" : admin))
                     {
                    	 if (Action == ACTION_VIEW_TOTALS)
                    	 {
                    		 // Totals opens SwitchForm with Totals set as the target class and the
                    		 // typed text passed as the increments extra.
                    		 Defines.clsClassName = Totals.class;
                             if (tmpBTSocket != null)
                     			mHandler.postDelayed(mCloseBT, 7000);
	                          Intent myIntent = new Intent(getApplicationContext(), SwitchForm.class);
	                          myIntent.putExtra("increments", textAlertMins.getText().toString());
	                          startActivityForResult(myIntent,0);
                    	 }
                    	 if (Action == ACTION_RESET_TOTALS)
                    	 {
                    		 ResetTotals();
                    	 }
                    	 if (Action == ACTION_LOGOUT_BACK)
                    	 {
                    		 if (myUniMagReader != null)
                    		 {
                    			 myUniMagReader.stopSwipeCard();
                    			 myUniMagReader.unregisterListen();
                    			 myUniMagReader.release();
                    		 }
                             WorkingStorage.StoreCharVal(Defines.Username, "", getApplicationContext());
                             WorkingStorage.StoreCharVal(Defines.LastLocation, "", getApplicationContext());
                             finish();
                    	 }
                    	 // Disabling also turns off KeepPrinterOpen so the printer is not kept
                    	 // connected, and closes any socket after 7 s.
                    	 if (Action == ACTION_DISABLE_PRINTER)
                    	 {
                    		 WorkingStorage.StoreCharVal(Defines.KeepPrinterOpen, "NO", getApplicationContext());
                    		 WorkingStorage.StoreCharVal(Defines.DisablePrinter, "1", getApplicationContext());
                   			if (tmpBTSocket != null)
     	        			mHandler.postDelayed(mCloseBT, 7000);
                    	 }
                     }
                    
                 }
             })
             .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 inPasswordPrompt = false;
             }
         })
         
         .show();
             // show returns at once, so the flag is set after the dialog is on screen; each
             // button's handler clears it.
             inPasswordPrompt = true;    	 
     }

    	 
     /**
      * After a Yes, history.txt is replaced with one "Totals Reset at:" line and the same time is
      * stored as LastTotalsReset; MODE_PRIVATE overwrites the file's earlier contents.
      */
     private void ResetTotals()
     {
  		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
  	        @Override
  	        public void onClick(DialogInterface dialog, int which) {
  	            switch (which){
  	            case DialogInterface.BUTTON_POSITIVE:
  	               //Yes button clicked
  	            	try
  	  	        	{
  	  	                
  	  	        		OutputStreamWriter out = null;
  	                    // Any failure while writing is only shown in a toast; LastTotalsReset is
  	                    // stored before the write, so it is set even if the write fails after
  	                    // that.
  	                    out = new OutputStreamWriter(openFileOutput("history.txt", MODE_PRIVATE));
  	                    Calendar c = Calendar.getInstance();
  	                    String formattedDate;
  	        			SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
  	        			formattedDate = df.format(c.getTime());
  	                    WorkingStorage.StoreCharVal(Defines.LastTotalsReset, formattedDate, getApplicationContext());
  	                    String record = "Totals Reset at: " + formattedDate + "\n";
  	                    
  	                    
  	                    out.write(record);
  	                    out.close();
  	
  	                } 
  	                catch (Throwable t) {
  	                    Toast.makeText(getApplicationContext(),
  	                        "err: " + t.toString(), 
  	                        Toast.LENGTH_LONG).show();
  	                }
  	            	break;

  	
  	            case DialogInterface.BUTTON_NEGATIVE:
  	                //No button clicked
  	                break;
  	            }
  	        }
  	    };

  	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
  	    builder.setTitle("Resetting Totals...")
  	        .setMessage("Are you sure?")
  	        .setPositiveButton("Yes", dialogClickListener)
  	        .setNegativeButton("No", dialogClickListener)
  	        .show();
     }
    
    
    /**
     * Clears connectOnly so a connection completed later also prints, records whether this is a
     * reprint, and posts mPrintThis, which prints only at status 3.
     */
    private void Print(Boolean printagain)
    {
    	connectOnly = false;
    	reprint = printagain;
    	mHandler.postDelayed(mPrintThis, 100);
    	
    }
    
	/**
	 * Shows the first line of READER.TXT on the reader label and returns the second line; "" is
	 * returned when the file cannot be opened, and null when it has only one line.
	 */
	private String GetReaderAddress()
	{
		String buf = "";
    	try
    	{
    		textReader.setText("Reader: N/A");
    		// Opening and closing the file first makes a missing file throw into the catch before
    		// anything is read.
    		openFileInput("READER.TXT").close();
    		FileInputStream in = openFileInput("READER.TXT");
    		
    		
		
    		if (in != null) {
    			InputStreamReader tmp = new InputStreamReader(in);
    			BufferedReader reader = new BufferedReader(tmp);
    			buf = reader.readLine();
    			textReader.setText("Reader:" + buf);
    			buf = reader.readLine();
    			in.close();
    		}
    		
    	}
    	catch (Throwable t) {
    		Toast.makeText(getApplicationContext(),
    				"Ex: " + t.toString(), 
    				2000).show();
    	}
		return buf;
	}
    
    /**
     * Runs every 500 ms on the UI thread. A shake re-arms the swipe; unless the password dialog is
     * open, it updates the status line, runs a slower status pass about every 3.5 s and shows or
     * hides the Authorizing dialog.
     */
    private void ConnectLoop()
    {
    	// mAccel beyond plus or minus 4.0 counts as a shake.
    	if (mAccel > 4.0 || mAccel < -4.0) 
    	{
    		
	          	TextUpdate.setText(""); 
	          	myUniMagReader.startSwipeCard();
    	}
    	
    	if (!inPasswordPrompt)
    	{
    	
    	Calendar c = Calendar.getInstance();
        String formattedDate;
	        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	        formattedDate = df.format(c.getTime());
	        float fee = Float.valueOf(WorkingStorage.GetCharVal(Defines.LastFee, getBaseContext()));
	        DecimalFormat dec = new DecimalFormat("0.00");
	        String lfee = dec.format(fee);
	        
	        // An alternate price shows with a trailing asterisk, so the status line reads "$7.50*"
	        // rather than "$5.00".
	        if (!WorkingStorage.GetCharVal(Defines.CurrentFee, getBaseContext()).equals("") && WorkingStorage.GetCharVal(Defines.AltPrice, getBaseContext()).equals("Y"))
	        {
	        	fee = Float.valueOf(WorkingStorage.GetCharVal(Defines.CurrentFee, getBaseContext()));
	        	lfee = dec.format(fee) + "*";
	        }
    		textStatus.setText(
    			WorkingStorage.GetCharVal(Defines.LastLocation, getBaseContext()).trim() + 
    			" $" + lfee + " " + formattedDate);
		
    	// Ticks count only after more than one second since the last status pass; calls at 1.5,
    	// 2.0, 2.5, 3.0 and 3.5 s raise the count from 0 to 5, so passes come about every 3.5 s.
    	now = System.currentTimeMillis();
    	time = now - init;
	    //checking to see if the difference in time is greater than one second
    	
    	if(time > 1000)   
	    {
		mLongConnectTickCount++;
	    }
    	
		if (mLongConnectTickCount >= 5)
		{

			init = System.currentTimeMillis();
			// Lot counts are requested only when no request is running and more than ten passes
			// have gone by.
			if (CountsUpdating != 1 && CountsUpdateDelay > 10)
			{
				mHandler.postDelayed(UpdateCCounts, 100);
				CountsUpdateDelay = 0;
			}
			else
				CountsUpdateDelay ++;
			textCounts.setText("Lot Count(Cash/CC): " + CurrentCounts);
			
			
			// The music stream is turned back to maximum on every status pass.
			AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
	        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
	                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			img.setVisibility(View.INVISIBLE);
	    	
			BluetoothAdapter mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
			// A disabled adapter ends the tick here, skipping the printer poll and the Authorizing
			// dialog until it is on again.
			mBluetoothAdapter.cancelDiscovery();
	        if (!mBluetoothAdapter.isEnabled())
	        {
			 return;
	        }
	      
			// Drives the chat-service reader: it reconnects when idle or listening and shows
			// Connected once the service reports that state.
			if (BTReaderDevice != null)
			{
				if (mChatService != null)
			    {
		                switch (mChatService.getState()) {
		                case BluetoothChatService.STATE_NONE:
		                    mChatService.connect(BTReaderDevice, 5);
		      			  	textReaderStatus.setText("Off");
		      			  	textReaderStatus.setTextColor(Color.BLUE);
		      			  	break;
		      			  	
		      			  case BluetoothChatService.STATE_LISTEN:
		      				  textReaderStatus.setText("Listening");
		      				  mChatService.connect(BTReaderDevice, 5);
		      			  	textReaderStatus.setText("Off");
		      			  	textReaderStatus.setTextColor(Color.BLUE);
		      			  	break;
		                	
		              case BluetoothChatService.STATE_CONNECTING:
		            	  textReaderStatus.setText("Off");
		            	  textReaderStatus.setTextColor(Color.BLUE);
		            	  break;
		            	  
		              case BluetoothChatService.STATE_CONNECTED:
		            	  textReaderStatus.setText("Connected");
		            	  textReaderStatus.setTextColor(Color.GREEN);
		            	  break;

		              default:
		              break;
		              }
			    }
			}
			
			
			
			// Status 2 means a connection attempt is pending and shows Off.
			if (CurrentPrinterStatus == 2)
			{
				textPrinterStatus.setText("Off");
		  	  textPrinterStatus.setTextColor(Color.BLUE);
			}
			if (CurrentPrinterStatus == 3)
			{
				textPrinterStatus.setText("Connected");
				textPrinterStatus.setTextColor(Color.GREEN);
				
				// A leftover "Connecting" message is cleared once the printer is connected.
				if (TextUpdate.getText().equals("Connecting"))
					TextUpdate.setText(""); 
			// Polls the connected printer over its socket on the UI thread, waiting up to about
			// 1.5 s for a reply and then reading until a line feed (0x0A) or until no more bytes
			// are waiting.
			try
			{
				OutputStream outputStream;
				outputStream = tmpBTSocket.getOutputStream(); //Get the output stream of the socket
				InputStream btIn = tmpBTSocket.getInputStream();
				int btInBuffer = 0;
				int Response = 0;
				int Retries = 0;
				// Request the printer status
				outputStream.write(18);
				outputStream.write('r');

				PaperOut = false;
				CheckPrinter = false;
				
				// Each empty check sleeps 500 ms and the loop stops after the third sleep, when
				// Retries passes 2.
				while (btIn.available()==0)
				{
					try {
						Thread.sleep(500);
						Retries++;
						if (Retries > 2)
							break;
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				while (btInBuffer != 0x0A)
				{
					if (btIn.available()==0)
						break;

					btInBuffer = btIn.read();
					Response++;
					

					// A '1' in the third byte of the reply means the paper is out
					if (Response == 3 && btInBuffer == 0x31)
					{
						PaperOut = true;
					}
						
				}
			}
			catch (IOException e) {
				// A failed write or read marks the printer for checking and drops the status to 0,
				// so the block below restarts detection.
				CheckPrinter = true;
				CurrentPrinterStatus = 0;
			    e.printStackTrace();
			}
			}
			// A lost printer shows Connecting, is set to 2 so only one detection runs, and
			// mDetectBT is posted in connect-only mode.
			if (CurrentPrinterStatus == 0)
			{
				textPrinterStatus.setText("Not Connected");
				textPrinterStatus.setTextColor(Color.RED);
				
				connectOnly = true;
				textPrinterStatus.setText("Connecting");
				CurrentPrinterStatus = 2;
					mHandler.postDelayed(mDetectBT, 100);
			}
            
            // Paper out takes priority over the CHECK PRINTER label when both are set.
            if (PaperOut || CheckPrinter)
            {
            	if (PaperOut)
            	{
	            	textPrinterStatus.setText("PAPER OUT");
	    			textPrinterStatus.setTextColor(Color.RED);
	            	
            	}
            	else
            	{
	            	textPrinterStatus.setText("CHECK PRINTER");
	    			textPrinterStatus.setTextColor(Color.RED);
	            	
            	}
            }
	    	
	    	// Restarts the tick count for the next status pass.
	    	mLongConnectTickCount = 0;

		}
    	

		// The static dialog is created on first use and shown only when not already showing, so
		// repeated ticks do not stack dialogs.
		if (Authorizing)
		{
			if (dialog == null)
				dialog = new ProgressDialog(this);
			
			if (! dialog.isShowing())
			{
				dialog.setMessage("Authorizing...");
				dialog.setCancelable(false);
				dialog.show();
				TextUpdate.setText("Authorizing..."); 
			}
		}
		else
		{
			if (dialog != null && dialog.isShowing()) 
				dialog.dismiss();
		}
		// With printing disabled, any open socket is closed after 7 s; this is posted on every
		// tick while the socket exists.
		if (WorkingStorage.GetCharVal(Defines.DisablePrinter, getApplicationContext()).equals("1") && tmpBTSocket != null)
		{
	 			mHandler.postDelayed(mCloseBT, 7000);
			
		}
	    }
    }

    /**
     * Clears the pricing page, restores its header TextView with the txtPriceHeader id and
     * rebuilds the price buttons from a fresh server request.
     */
    private void ClearLayout(LinearLayout layout)
    {
    	layout.removeAllViews();
    	LinearLayout row = new LinearLayout(getApplicationContext());
    	row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	LinearLayout row1 = new LinearLayout(getApplicationContext());
    	row1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	TextView txtTag = new TextView(getApplicationContext());
    	txtTag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	txtTag.setGravity(Gravity.CENTER_HORIZONTAL);
    	txtTag.setTextColor(Color.BLACK);
    	txtTag.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);
    	txtTag.setTextSize(18.0f);
    	txtTag.setText("Select Lot Pricing");
    	txtTag.setId(R.id.txtPriceHeader);
    	row1.addView(txtTag);
    	layout.addView(row1);
    	BuildLinearLayout();
    }

    /**
     * Fills the pricing page with a button for the current location's price and each server entry
     * for that location, followed by a Back button. When the server request fails, the header
     * shows a connection message and only the Back button is added.
     */
    private void BuildLinearLayout()
    {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout_main);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	LinearLayout row = new LinearLayout(getApplicationContext());
    	row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	// The reply is a '|'-separated list of entries; a reply starting with ERROR CONNECTING is
    	// treated as a failure.
    	String locations = HTTPFileTransfer.GetAltPriceLocations(WorkingStorage.GetCharVal(Defines.ClientName, getBaseContext()), getBaseContext());
    	if (locations.startsWith("ERROR CONNECTING"))
    	{
    		((TextView) findViewById(R.id.txtPriceHeader)).setText("Unable to connect to get locations, check your data connection and try again");
    	}
    	else
    	{
    		float fee;
    		try
    		{
    			fee = Float.valueOf(WorkingStorage.GetCharVal(Defines.LastFee, getBaseContext()));
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			fee = Float.valueOf("0.00");
    		}
    		DecimalFormat dec = new DecimalFormat("0.00");
    		// The current location is listed first, followed by the alternate price entries
    		String[] arrLocations = (WorkingStorage.GetCharVal(Defines.LastLocation, getBaseContext()).trim() + "       Current - " + dec.format(fee) + "|" + locations).split("\\|");
    		int i = 0;
    		for (int x = 0; x < arrLocations.length; x++)
    		{
    			if (arrLocations.length > 0)
    			{
    				String loc = WorkingStorage.GetCharVal(Defines.LastLocation, getBaseContext()).trim();
    				// Only entries starting with the current location name get a button, so prices
    				// for other locations are skipped.
    				if (arrLocations[x].startsWith(loc))
    				{
    					// Drops the first 10 characters; for location "LotA" the built-in entry
    					// "LotA" plus seven spaces plus "Current - 5.00" becomes " Current -
    					// 5.00", shown trimmed.
    					arrLocations[x] = arrLocations[x].substring(10);
    					LinearLayout row1 = new LinearLayout(getApplicationContext());
    					row1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    					Button btnTag = new Button(getApplicationContext());
    					btnTag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    					btnTag.setText(arrLocations[x].trim());
    					// Buttons are numbered 0, 1, 2 and so on in the order they are added.
    					btnTag.setId(i);
    					btnTag.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							Button b = (Button) v;
    							// Button text is "<location> - <fee>"
    							String currentfee = (String) b.getText().subSequence(b.getText().toString().indexOf("-") + 1, b.getText().length());
    							// For "Current - 5.00" the dash is at index 8, so the fee is "
    							// 5.00" and the location is the text up to index 7, "Current";
    							// both are stored trimmed as CurrentFee and CurrentLoc.
    							String lastloc = (String) b.getText().subSequence(0, b.getText().toString().indexOf("-") - 1);
    							WorkingStorage.StoreCharVal(Defines.CurrentFee, currentfee.trim(), getBaseContext());
    							WorkingStorage.StoreCharVal(Defines.CurrentLoc, lastloc.trim(), getBaseContext());
    							switcher.setInAnimation(slide_in_right);
    							switcher.setOutAnimation(slide_out_left);
    							switcher.showPrevious();
    							btnAltPrice.setEnabled(true);
    						}
    					});
    					i++;
    					row1.addView(btnTag);
    					layout.addView(row1);
    				}
    			}
    		}
    	}
    	// The Back button returns to the main page and re-enables the alternate price button
    	// without changing the stored fee or location.
    	LinearLayout row1 = new LinearLayout(getApplicationContext());
    	row1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	Button btnTag = new Button(getApplicationContext());
    	btnTag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	btnTag.setText("Back");
    	btnTag.setId(14425);
    	btnTag.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			switcher.setInAnimation(slide_in_right);
    			switcher.setOutAnimation(slide_out_left);
    			switcher.showPrevious();
    			btnAltPrice.setEnabled(true);
    		}
    	});
    	row1.addView(btnTag);
    	layout.addView(row1);
    }

}
