/*
 * Runs a background thread with its own Android message loop, which performs HTTP work that
 * callers queue and reports the results to the caller's Handler. The constructor starts the
 * thread, and run creates the inner handler once the looper is prepared. begin waits for that
 * handler, while queueDownload fails if it does not yet exist. Queued tasks run on this thread in
 * posting order: each fetches a string, posts a form or saves a file, then sends status messages
 * back through the static send helpers. The volatile cancelled flag, set by halt, is read by the
 * file copy loop to stop early, and halt blocks until run clears the handler.
 */
package com.lanvitia.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class DownloadThread extends Thread {
	
	/**
	 * Assigned on the worker thread inside run and read from caller threads; volatile so begin and
	 * halt see both the assignment and the final reset to null.
	 */
	private volatile DownloadHandler handler;
	/**
	 * Set only by the stop message on the worker thread and read by the run loop on that same
	 * thread.
	 */
	private boolean stopped;
	/**
	 * Read between chunks of a file copy so halt can end a download in progress; begin clears it
	 * for the next session.
	 */
	private volatile boolean cancelled;

	public DownloadThread() {
		handler = null;
		stopped = false;
		cancelled = false;

		// The thread starts here, so handler may still be null when the constructor returns; begin
		// waits for it before sending anything.
		start();
	}

	/**
	 * Polls every 100 ms until run has created the handler, then sends the start command, which
	 * keeps one message rescheduling itself every 2000 ms until stop removes it.
	 */
	public final void begin() {
		while (handler == null)
			SystemClock.sleep(100);
		
		synchronized (this) {
			cancelled = false;
		}
		
		sendCommand(32769);
	}
	
	/**
	 * Blocks until run returns and clears handler, so calling this on the worker thread itself
	 * would wait forever because the stop message could not be handled while it sleeps.
	 */
	public final void halt() {
		synchronized (this) {
			cancelled = true;
		}
		
		sendCommand(32770);
		while (handler != null)
			SystemClock.sleep(100);
	}
	
	public final void run() {
		Log.i("XDnldThread", "XDnldThreadPool run......");
		
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

		// Runs the message loop on this thread until a stop message arrives
		for (; !stopped;) {
			// Looper.prepare must precede creating the Handler so it binds to this thread's queue;
			// Looper.loop then blocks until the stop message calls quit, and that message sets
			// stopped first, so the for condition is false when loop returns.
			Looper.prepare();
			handler = new DownloadHandler();
			Looper.loop();
		}

		Log.i("XDnldThread", "XDnldThreadPool run exit...");

		// Clearing it is what releases the wait loop in halt.
		handler = null;
	}
	
	/**
	 * Returns false while the handler is not yet created, otherwise whether the queue accepted the
	 * message.
	 */
	private boolean sendCommand(int code) {
        boolean result = true;
        if (handler == null) {
            Log.e("XDnldThread", "sendMessage() Download Thread Handler is null");
            result = false;
        } else {
            Message msg = handler.obtainMessage();
            msg.what = code;
            result = handler.sendMessage(msg);
        }
        return result;
    }
	
	/**
	 * Status report to a caller's Handler; a null handler is logged and gives false instead of
	 * throwing.
	 */
	public static boolean sendOutputMessage(Handler hdl, int what, int arg1, int arg2, Object obj) {
        boolean result = true;
        if (hdl == null) {
            Log.e("XDnldThread", "sendOutputMessage() Download Thread Handler is null");
            result = false;
        } else {
            Message msg = hdl.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            result = hdl.sendMessage(msg);
        }
        return result;
    }
	
	/**
	 * Same as sendOutputMessage but leaves obj unset, for the start, failure and file-completion
	 * reports that carry no payload.
	 */
	public static boolean sendOutputMessageNoObj(Handler hdl, int what, int arg1, int arg2) {
        boolean result = true;
        if (hdl == null) {
            Log.e("XDnldThread", "sendOutputMessage2() Download Thread Handler is null");
            result = false;
        } else {
            Message msg = hdl.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            result = hdl.sendMessage(msg);
        }
        return result;
    }

	public final class DownloadHandler extends Handler {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 32769:
				Log.d("XDnldThread", "XDnldThreadHandler->message start");
				// The follow-up code 32771 does nothing but repost itself every 2000 ms.
				handler.sendEmptyMessageDelayed(32771, 2000);
				break;
			case 32770:
				Log.d("XDnldThread", "XDnldThreadHandler->message stop");
				// Clearing the queue first drops the repeating 32771 message and any tasks still
				// waiting, so they never execute.
				removeCallbacksAndMessages(null);
				stopped = true;
				handler.getLooper().quit();
				break;
			case 32771:
				handler.sendEmptyMessageDelayed(32771,
						2000);
				break;
			case 32772:
				// The task runs synchronously here, so one long download delays every task queued
				// after it.
				XDnldTask task = (XDnldTask) msg.obj;
				if (task != null)
					task.execute();
				else
					Log.e("XDnldThread", " serious error, XDnldTask is empty.");
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Builds a file-download task whose what value 17825797 routes to downloadApplication in
	 * execute, with request id 0 and no form parameters, and posts it. Replies reach hdl with that
	 * same what value, and false is returned when the handler does not exist yet.
	 */
	public final boolean queueDownload(Handler hdl, String url, String savePath) {
        boolean result = true;
        
        XDnldTask task = new XDnldTask();
        
        task.handler = hdl;
        task.url = url;
        task.requestId = 0;
        task.what = 17825797;
        task.savePath = savePath;
        
        if (handler == null) {
            Log.e("XDnldThread", "sendMessage2()Download Thread Handler is null");
            result = false;
        } else {
            Message msg = handler.obtainMessage();
            msg.what = 32772;
            msg.obj = task;
            result = handler.sendMessage(msg);
        }
        return result;
    }
	
	/**
	 * One queued request: what both selects the operation in execute and is echoed back as
	 * msg.what so the receiver can tell replies apart, while requestId travels in arg2.
	 */
	private final class XDnldTask {
		public Handler handler = null;
		public String url = null;
		public int requestId;
		public int what;
		
		public List<BasicNameValuePair> postParams = null;
		public String savePath = null;

		public XDnldTask(){
		}
		
		/**
		 * Reports 36864 first, then runs the operation and reports 36865 on success or 36866 on
		 * failure, attaching string results as obj. A what value not listed here gets only the
		 * first report.
		 */
		public final void execute() {
			sendOutputMessageNoObj(handler, what, 36864, requestId);
			
			switch(what) {
			case 17825793:
				String fileContent = fetchString(url);
				if (fileContent == null) {
					sendOutputMessageNoObj(handler, what, 36866, requestId);
					Log.e("XDnldThread", "Download String File Failed!["+url+"]");
				} else {
					sendOutputMessage(handler, what, 36865, requestId, fileContent);
				}
				break;
			case 17825796:
				fileContent = postForm(url, postParams);
				if (fileContent == null) {
					sendOutputMessageNoObj(handler, what, 36866, requestId);
					Log.e("XDnldThread", "Download String File Failed!["+url+"]");
				} else {
					sendOutputMessage(handler, what, 36865, requestId, fileContent);
				}
				break;
			case 17825797:
				if(!downloadApplication(this, this.url, this.savePath)) {
					sendOutputMessageNoObj(handler, what, 36866, requestId);
					Log.e("XDnldThread", "Download application File Failed!["+url+"]");
				} else {
					sendOutputMessageNoObj(handler, what, 36865, requestId);
				}
				break;
			}
		}
		
		/**
		 * Returns the body of a 200 response as one string, or null for a rejected link, any other
		 * status or any exception.
		 */
		private String fetchString(String link) {
			String result = null;
			
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			StringBuilder builder = new StringBuilder();
	
			Log.d("XDnldThread", "Getting Link : " + link);
			// Checked after the client is built; a rejected link returns before the try, so no
			// request is made.
			if (!DownloadUtils.isValidUrl(link)) {
				return null;
			}
			
			HttpGet get = new HttpGet(link);
			try {
				HttpResponse response = httpClient.execute(get);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
	
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(entity.getContent()));
					String line = reader.readLine();
					// readLine drops line breaks, so a body of "a\nb" comes back as "ab".
					while (line != null) {
						builder.append(line);
						line = reader.readLine();
					}
					return builder.toString();
				} else {
					Log.d("XDnldThread", "Download Failed, link=[" + link + "]");
				}
			} catch (Exception e) {
				Log.e("XDnldThread", "Download Link File Error : " + e.getMessage());
			} finally {
				// Each call creates its own client, and shutting down its connection manager here
				// releases the connection whether the read succeeded or threw.
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}
	}
	
	/**
	 * Same flow as fetchString, but sent as a POST; static because it uses only its arguments.
	 */
	private static String postForm(String link, List<BasicNameValuePair> params) {
		String result = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		StringBuilder builder = new StringBuilder();

		Log.d("XDnldThread", "Getting Link : " + link);
		if (!DownloadUtils.isValidUrl(link)) {
			return null;
		}
		
		HttpPost post = new HttpPost(link);
		try {
			// With null params the POST is sent without a body.
			if (params != null) {
				for(int i=0; i<params.size(); i++) {
					Log.d("XDnldThread", "Post Link : " + "name = " + params.get(i).getName() + "  value = " + params.get(i).getValue());
				}
				UrlEncodedFormEntity se = new UrlEncodedFormEntity(params);
				se.setContentEncoding("UTF-8");
				post.setEntity(se);
			}
			
			HttpResponse response = httpClient.execute(post);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(entity.getContent()));
				String line = reader.readLine();
				while (line != null) {
					builder.append(line);
					line = reader.readLine();
				}
				Log.d("XDnldThread", "Post Success : " + link);
				return builder.toString();
			} else {
				Log.d("XDnldThread", "Download Failed, link=[" + link + "]");
			}
		} catch (Exception e) {
			Log.e("XDnldThread", "Download Link File Error : " + e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Writes the body of a 200 response to appPath and returns true when the copy completes. A
	 * null path, rejected URL, zero length, other status or exception gives false.
	 */
	private boolean downloadApplication(XDnldTask task, String appUrl, String appPath) {
		Log.i("XDnldThread", "..... appUrl = " + appUrl);
		
		long app_len = 0, cur_len = 0;
		long curNum = 0, nextNum = 0;
		if(appPath == null)
			return false;
		InputStream is;
		
		if (!DownloadUtils.isValidUrl(appUrl))
			return false;
		
		HttpParams httpParameters = new BasicHttpParams();
		
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet(appUrl);
		try {
			HttpResponse response = httpClient.execute(get);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// getContentLength gives -1 when the server sends no length, which the copy
					// loop and the final check treat as unknown.
					app_len = entity.getContentLength();
					if(app_len == 0) {						
						Log.d("XDnldThread","error,app_len = "+app_len);
						return false;
					}
					
					is = entity.getContent();
		
					File file = new File(appPath);
					// createNewFile keeps an existing file, and FileOutputStream then truncates
					// it, so earlier content is overwritten.
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
		
					byte buf[] = new byte[8000];
					do {
						int numread = is.read(buf);
						// Cancellation is checked between reading and writing a chunk, so at most
						// one more 8000-byte buffer is written after halt sets the flag.
						if (numread <= 0 || cancelled)
							break;
		
						fos.write(buf, 0, numread);
						cur_len += numread;
						// An unknown length (-1) gives no percentage
						curNum = app_len > 0 ? cur_len * 100 / app_len : 0;
						// Report progress only when the percentage changes
						if (curNum != nextNum) {
							nextNum = curNum;
							// For a 200000-byte body, the first full chunk gives 8000 * 100 /
							// 200000 = 4, so 4 is sent as obj (a boxed Long) with code 36867.
							sendOutputMessage(task.handler, task.what,
									36867, task.requestId, nextNum);
						}
						
						// The inherited Thread.sleep pauses 10 ms per chunk, so a 200000-byte body
						// needs at least 25 reads and adds at least 250 ms.
						sleep(10);
					} while (true);
		
					fos.close();
		
					// && binds tighter than ||, so this is true when every declared byte arrived,
					// or when the length was unknown and no cancel came. A short copy of known
					// length falls through to false.
					if (cur_len == app_len || app_len < 0 && !cancelled)
						return true;
				}
			}
		} catch (Exception e) {
			Log.e("XDnldThread", "downLoadApplication() Error : " + e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}
}
