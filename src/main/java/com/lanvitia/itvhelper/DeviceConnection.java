/*
 * Keeps one TCP link to a device on port 58001 and exchanges length-framed messages over it from
 * two threads. The object is itself a thread running a Looper. Its CommandHandler serialises all
 * socket setup, teardown and writes, and the public methods only post messages to it, so
 * startConnection must wait until run has created the handler. A separate ReadThread pulls frames
 * from the shared input stream and forwards each payload to the handler passed to getInstance.
 * mRunning and mPaused, read by both threads, end the reader and the looper, and stopConnection
 * blocks until run has cleared the handler.
 */
package com.lanvitia.itvhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lanvitia.device.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public final class DeviceConnection extends Thread {
	/**
	 * Created inside run with no Looper argument, so it binds to this object's own thread; every
	 * case below runs there, one message at a time.
	 */
	private final class CommandHandler extends Handler{
		public void handleMessage(Message msg) {
			switch (msg.what) {
                
	            case MESSAGE_STOP:
                   
	            	Log.d(tag,"======>MESSAGE_STOP_CONNECT");
	            	// The queue lock is held because queueCommand changes the same list from
	            	// callers' threads.
	            	synchronized (cmd_queue) {
	            		cmd_queue.clear();
	            	}
	            	
	            	// Removes every pending and delayed message, including a scheduled queued
	            	// send, before the Looper is quit.
	            	removeCallbacksAndMessages(null);
	            	// With mRunning cleared, run's while loop ends once Looper.loop returns, and
	            	// ReadThread stops at its next check.
	            	mRunning = false;
	            	mThreadHandler.getLooper().quit();
		        	break;
		        case MESSAGE_START:
	            	Log.d(tag,"========>MESSAGE_START_CONNECT");
	            	// A fresh reader is started for each start message; it ends by itself once it
	            	// sees mPaused set.
	            	mReadThread =  new ReadThread();
	            	mReadThread.start();
	            	// The reader is already running and sleeps in one-second steps until
	            	// connectToServer sets mInputStream.
	            	mThreadHandler.sendEmptyMessage(MESSAGE_CONNECT);
	            	break;
                case MESSAGE_CONNECT:
	            	Log.d(tag,"========>MESSAGE_CONNECT_SERVER");
	            	connectToServer();
	            	break;
		        case MESSAGE_SEND_COMMOND:
		        	int cmd = msg.arg1;
		        	String extra_str = (String) msg.obj;
		        	Log.d(tag,"======>sendCommondMsg:cmd ="+cmd+",extra_str="+extra_str);
		        	JSONObject json_cmd = new JSONObject();
		        	try {
						json_cmd.put("action", cmd);
						// Package actions carry extra_str as package_name; action 87 is split by
						// AppUtils into app_name and url, each added only when not null; any other
						// action sends the action number alone.
						if (cmd == 82 || cmd == 84 || cmd == 85 || cmd == 86
								|| cmd == 83 || cmd == 90){
							json_cmd.put("package_name", extra_str);
						}else if( cmd == 87){
							String url = AppUtils.afterSeparator(extra_str);
							String app_name = AppUtils.beforeSeparator(extra_str);

							if(app_name!=null){
								json_cmd.put("app_name", app_name);
							}
							if(url!=null){
								json_cmd.put("url", url);
							}
						}
		    			// Frame layout: byte 0 is the character '1', bytes 1 to 4 hold the JSON
		    			// length from AppUtils.intToBytes, then the JSON in the default charset.
		    			// Example: a 30-byte JSON makes a 35-byte frame.
		    			final byte[] buf1 = json_cmd.toString().getBytes();
						final byte[] buf = new byte[5+ buf1.length];
		    			final int len = buf1.length;
		    			buf[0] = '1';
		    			byte [] len_buf = new byte[4];
		    			AppUtils.intToBytes(len,len_buf);
		    			AppUtils.copyBytes(len_buf, 0, buf, 1, 4);
		    			AppUtils.copyBytes(buf1, 0, buf, 5, buf1.length);
		    			sendToServer(buf);
		    			
					} catch (Exception e) {
					}    
			        // The string leaves the queue whether or not the write succeeded, and if any
			        // remain the new head is sent a second later as action 82. Example: with "a"
			        // and "b" queued, "a" is written and removed, and "b" follows one second
			        // later.
			        synchronized (cmd_queue) {
		            	
		        		cmd_queue.remove(msg.obj);
		        	if(cmd_queue.size()> 0) {
		    		     
		    			Message send_msg = new Message();
		    			send_msg.what = MESSAGE_SEND_COMMOND;
		    			send_msg.arg1 = 82;
		    			send_msg.obj = cmd_queue.get(0);
		    			
		    			mThreadHandler.sendMessageDelayed(send_msg, 1000);
		    		}
					}
	            	break;
		            
		        case MESSAGE_SEND_TO_CLIENT:
		        	// Same framing as the queued send, but written once with the caller's action
		        	// and no queue bookkeeping.
		        	cmd = msg.arg1;
		        	 extra_str = (String) msg.obj;
		        	Log.d(tag,"======>sendCommondMsg:cmd ="+cmd+",extra_str="+extra_str);
		        	JSONObject json_cmd_ = new JSONObject();
		        	try {
		        		json_cmd_.put("action", cmd);
		        		if (cmd == 82 || cmd == 84 || cmd == 85 || cmd == 86
								|| cmd == 83 || cmd == 90){
		        			json_cmd_.put("package_name", extra_str);
		        		}else if( cmd == 87){
		        			String url = AppUtils.afterSeparator(extra_str);
		        			String app_name = AppUtils.beforeSeparator(extra_str);

		        			if(app_name!=null){
		        				json_cmd_.put("app_name", app_name);
		        			}
		        			if(url!=null){
		        				json_cmd_.put("url", url);
		        			}
		        		}
						
		        		
		    			final byte[] buf1 = json_cmd_.toString().getBytes();
						final byte[] buf = new byte[5+ buf1.length];
		    			final int len = buf1.length;
		    			buf[0] = '1';
		    			byte [] len_buf = new byte[4];
		    			AppUtils.intToBytes(len, len_buf);
		    			AppUtils.copyBytes(len_buf, 0, buf, 1, 4);
		    			AppUtils.copyBytes(buf1, 0, buf, 5, buf1.length);
		    			sendToServer(buf);
		    			
					} catch (Exception e) {
					}    
			        
		        	break;
		            
			}
		}
	}
	
	/**
	 * Reads frames of one command byte, a four-byte length and a payload, and forwards each
	 * payload with a code chosen by the command byte.
	 */
	private final class ReadThread extends Thread{
		@Override
		public void run(){

			while (mRunning) { 
				try{
					// When mPaused is set the body is skipped and the break after the try ends
					// this thread; only the continue statements and the catch keep it looping.
					if(!mPaused)
					{
						// The stream is null before the first connect and after closeConnection,
						// so the reader waits instead of failing.
						if(mInputStream == null){
							SystemClock.sleep(1000);
							continue;
						}
						if(!mPaused){
							// A header shorter than five bytes is discarded whole, and the next
							// pass reads a new header from the stream.
							int rd_len = mInputStream.read(mReadBuffer,0,5);
							if(rd_len < 5){
								Log.d(tag,"=====>ConnReadThread:Bad commod,rdlen= "
										+rd_len);		
								// At the end of the stream the loop waits a second, as for a missing
								// stream, until a reconnect replaces it.
								if(rd_len < 0){
									SystemClock.sleep(1000);
								}
								continue;
							}
							byte command = mReadBuffer[0];
			    			// The payload length comes from the five-byte header through
			    			// AppUtils.bytesToInt.
			    			int data_len = AppUtils.bytesToInt(mReadBuffer);
			    			Log.d(tag,"=====>ConnReadThread 5,data_len="+data_len);
			    			int total_read_bytes = 0;
			    			byte []buf = new byte[8000];
			    			ByteArrayOutputStream read_out = new ByteArrayOutputStream();
			    			do {
			    				// Each read asks for the smaller of the 8000-byte buffer and what
			    				// is still missing. With data_len 0 the request is zero bytes,
			    				// read returns 0, and the check below writes nothing and stops,
			    				// giving an empty payload.
			    				int bytesRead = mInputStream.read(buf, 0, Math.min(buf.length, data_len - total_read_bytes));
			    	            if (bytesRead == -1)
			    	            {
			    	               // EOF
			    	            	break;
			    	            }
								Log.d(tag,"=====>total_read_bytes :="+total_read_bytes+",bytesRead="+bytesRead);
			    	            // Keeps exactly data_len bytes. Example: with data_len 10000 and
			    	            // reads of 8000 and then 2000 bytes, it writes 8000, then 2000, and stops.
			    	            if(total_read_bytes+bytesRead >= data_len){
			    	            	read_out.write(buf, 0, data_len-total_read_bytes);
			    	            	break;
			    	            }
			    	            total_read_bytes += bytesRead;
			    	            read_out.write(buf, 0, bytesRead);
			    				
			    			} while(!mPaused);
			    			byte[] sockbuf = read_out.toByteArray();
			    			
			    			// Command bytes 0x31 to 0x34 are the characters '1' to '4'; each maps
			    			// to its own message code, and a frame with any other command byte is
			    			// read and dropped.
			    			if (command == 0x31){
								sendOutputMessage(18874455,sockbuf);
			    			}else
			    			if (command == 0x33){
								sendOutputMessage(18874453,sockbuf);

			    			}else
			    			if (command == 0x32){
				    			sendOutputMessage(18874470,sockbuf);
			    			}else
			    			if (command == 0x34){
			    				sendOutputMessage(18874456,sockbuf);
			    			}
			    			continue;
						}
							
					}
				}catch (Exception e) {
	    			// Any read failure, such as a socket closed by closeConnection on the handler
	    			// thread, pauses 100 ms and retries instead of ending the reader.
	    			SystemClock.sleep(100);

					Log.d(tag,"=====>ConnReadThread error:="+e.getMessage());
					continue;
				}
				break;
	        }

		}
		
	}

	
	/**
	 * Created lazily by getInstance; later calls get the same object and their arguments are
	 * ignored, until run clears this field on stop.
	 */
	private static DeviceConnection mInstance = null;

	public static DeviceConnection getInstance(Context context,Handler threadHandler){
		if(mInstance == null) {
			mInstance = new DeviceConnection(context,threadHandler);
		}
		
		return mInstance;
	}
	
	/**
	 * Receives every inbound payload through sendOutputMessage.
	 */
	private Handler mOutputthreadHandler = null;
	
    private Context mContext;
    
    final String tag = "iTVHelper";    

    private final int MESSAGE_START = 1;
    private final int MESSAGE_STOP = 2;
    private final int MESSAGE_CONNECT = 3;
    private final int MESSAGE_STOP_CONNECT = 4;
    private final int MESSAGE_SEND_COMMOND = 5;
    private final int MESSAGE_SEND_TO_CLIENT = 6;
    
    private Socket mSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private boolean mRunning = false;
    
    /**
     * Written under this object's lock; when true, ReadThread ends and payload reads stop early.
     */
    private boolean mPaused = false;
    
    private CommandHandler mThreadHandler= null;
    private ReadThread mReadThread = null;

    
    private final int READ_BUFFER_LENGTH = 64*1024;
    
    /**
     * Only the first five bytes are used, for the frame header.
     */
    private byte[] mReadBuffer = new byte[READ_BUFFER_LENGTH];
    private String mServerAddr = null;
    private int mLinkPort = 58001;

    
    private int mLastCommand = -1;
    /**
     * Strings waiting to be sent one per second, guarded by their own lock and kept free of
     * duplicates by queueCommand.
     */
    private List<String> cmd_queue = new ArrayList<String>();
    /**
     * Starts true, so isConnected and the send methods accept work before any connect attempt;
     * connectToServer resets it after each attempt.
     */
    private boolean mConnected = true;
    /**
     * Starting the thread here means run creates mThreadHandler shortly after construction, not at
     * once.
     */
    private DeviceConnection(Context context,Handler threadHandler) {
		mContext = context;
		mRunning = true;
	    mOutputthreadHandler = threadHandler;
	    this.start();
	}

    /**
     * Busy-waits in 100 ms steps for run to publish the handler, clears the pause flag so a new
     * reader will loop, then posts the start message that launches the reader and the connect. It
     * always returns true; a failed connect shows only through isConnected.
     */
    public boolean startConnection(final String serverIP ){ 
    	Log.d(tag,"=>startConnection:ip="+serverIP);
    	mServerAddr = serverIP;
    	while(mThreadHandler == null){
			SystemClock.sleep(100);			
    	}
    	
    	synchronized (this) {
    		mPaused = false;
		}
    	
    	sendControlMessage(MESSAGE_START); 
    	Log.d(tag,"=>startConnection:end");
    	return true;
    }
    
    /**
     * Blocks the caller until run has left its Looper and cleared mThreadHandler; the pause flag,
     * set first, ends the reader.
     */
    public void stopConnection(){       
    	Log.d(tag,"======>stopConnection:begin");
	    
    	synchronized (this) {
			mPaused = true;
		}
    	sendControlMessage(MESSAGE_STOP);
    	while(mThreadHandler != null)
    	{
    		SystemClock.sleep(100);
    	}

    	Log.d(tag,"======>stopConnection:end");
    }
    
    
    
    /**
     * Reconnects to a new address on the handler thread; connectToServer closes any current socket
     * first.
     */
    public void requestConnect(final String serverIP ) { 
    	mServerAddr = serverIP;
    	sendControlMessage(MESSAGE_CONNECT);
    }
    public boolean isConnected(){ 
    	return mConnected;
    }

    /**
     * Dropped without notice when the last connect failed or the handler does not exist yet.
     */
    public void sendToClient(int cmd,String extra_str){
    	
		if(!mConnected)
		{
			return;
		}
		
		Message msg = new Message();
		msg.what = MESSAGE_SEND_TO_CLIENT;
		msg.arg1 = cmd;
		msg.obj = extra_str;
		if(mThreadHandler == null) {
			Log.e(tag, "sendToClientMessage() Download Thread Handler is null");
			return ;
		}
		mThreadHandler.sendMessage(msg);
		
    }	
    
    /**
     * A string already queued is ignored. Only adding to an empty list posts a send; later items
     * are sent by the handler's chain one second after each earlier one.
     */
    public void queueCommand(String extra_str){
    	
		if(!mConnected)
		{
			return;
		}
		
		boolean first = false;
		synchronized (cmd_queue) {
			if(!cmd_queue.contains(extra_str))
			{
				cmd_queue.add(extra_str);
				first = cmd_queue.size() == 1;
			}
		}
		
		if(first) {
			Message msg = new Message();
			msg.what = MESSAGE_SEND_COMMOND;
			msg.arg1 = 82;
			msg.obj = extra_str;
			
			if(mThreadHandler != null) {
				mThreadHandler.sendMessageDelayed(msg,1000);
			}
		}
    }	


    /**
     * Returns false while the handler is not yet created, otherwise whether the handler accepted
     * the message.
     */
    private boolean sendControlMessage( int what){
    	
		if(mThreadHandler == null) {
			Log.e(tag, "sendToClientMessage() Download Thread Handler is null");
			return false;
		}

		Message msg = mThreadHandler.obtainMessage();
		msg.what = what;
		return mThreadHandler.sendMessage(msg);
    }

    /**
     * The payload goes in obj with both args zero; returns false when there is no output handler.
     */
    public boolean sendOutputMessage(int what,Object obj){
    	
		if(mOutputthreadHandler == null) {
			Log.e(tag, "sendOutputMessage() Download Thread Handler is null");
			return false;
		}

		Message msg = mOutputthreadHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = 0;
		msg.arg2 = 0;
		msg.obj = obj;
		return mOutputthreadHandler.sendMessage(msg);
    }
    
    /**
     * Drops any old socket first, then connects with a two-second timeout. A null address makes
     * trim throw, so the socket is closed, mConnected is cleared and false is returned.
     */
    private boolean connectToServer(){

    	try {
    		closeConnection();
    		Socket socket = new Socket();
    		socket.connect(new InetSocketAddress(mServerAddr.trim(), mLinkPort), 2000);
    		mSocket = socket;
			mInputStream = mSocket.getInputStream();
			mOutputStream = mSocket.getOutputStream();
			mConnected = true;
			Log.d(tag,"=>connectToServer,mInputStream="
					+mInputStream.toString()+",mOutputStream="
					+ mOutputStream.toString());
		} catch (Exception e) {
    		closeConnection();
    		mConnected = false;
			return false;
		}
		return true;
        
    }
    
    /**
     * Each close is tried on its own so that one failure still lets the rest close. Every field is
     * nulled, which sends ReadThread into its one-second wait.
     */
    private boolean closeConnection(){

    	try{
			if(mInputStream != null){
				try {
					mInputStream.close();
				} catch (Exception e) {}
				mInputStream = null;
			}
				
			if(mOutputStream != null){
				try {
					mOutputStream.close();
				} catch (Exception e) {}
				mOutputStream = null;
			}
				
			if(mSocket != null){
				try {
					mSocket.close();
				} catch (Exception e) {}
				mSocket = null;
			}
    	}catch (Exception e) {
			return false;
		}

    	return true;
        
    }
        
    /**
     * Returns false on any write failure, including when no stream is open and mOutputStream is
     * null; both callers ignore the result.
     */
    private boolean sendToServer(final byte[] buf){

    	try {           
			Log.d(tag,"========>sendToServer,cmd0="+buf[0]
					+",all="+buf.toString());
			mOutputStream.write(buf);
        	mOutputStream.flush();
		} catch (Exception e) {
			return false;
		}
		return true;

    }

    @Override
    public void run() {

    	// Runs one Looper at a time; after MESSAGE_STOP quits it, mRunning is false and the loop
    	// ends.
    	while(mRunning){
    		Looper.prepare();
    		
    		// Publishing the handler is what releases startConnection's wait.
    		mThreadHandler = new CommandHandler();
    		
    		Looper.loop();
    	}
    	
    	// Clearing mInstance makes getInstance build a fresh thread. It is cleared before the
    	// handler, whose clearing releases stopConnection.
    	mInstance = null;
    	mThreadHandler = null;
        
    	closeConnection();
    }
}
