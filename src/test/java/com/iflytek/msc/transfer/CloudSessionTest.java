/*
 * Checks CloudSession's upload, download, search and login operations through a listener that
 * records each callback as a string.
 */
package com.iflytek.msc.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.iflytek.param.Params;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;
import com.lanvitia.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	/**
	 * Records "data <text>" for data and "end ok" or "end <code>" when an operation ends.
	 */
	private final SpeechListener listener = new SpeechListener() {
		public void onData(byte[] data) {
			events.add("data " + new String(data));
		}

		public void onEnd(SpeechError error) {
			events.add("end " + (error == null ? "ok" : error.getErrorCode()));
		}
	};

	@Test
	public void operationsRunOnceAndHandOnTheirData() {
		// With crt=false these calls finish before returning. Uploading words.txt gives data
		// "words.txt" then end ok, and the empty upload ends with 13. Downloading words.txt hands
		// back the uploaded text, searching for "words" returns that text, searching for "nothing"
		// ends with 5, and login ends ok.
		new CloudSession(context).startUpload(listener, "words.txt", "crt=false", "打开 浏览器".getBytes());
		new CloudSession(context).startUpload(listener, "empty.txt", "crt=false", new byte[0]);
		new CloudSession(context).startDownload(listener, "crt=false,name=words.txt");
		new CloudSession(context).startSearch(listener, "crt=false", "words");
		new CloudSession(context).startSearch(listener, "crt=false", "nothing");
		Params params = new Params();
		params.putParams("crt=false", ",");
		new CloudSession(context).startLogin(listener, "user", "secret", params);
		assertEquals("[data words.txt, end ok, end 13, data 打开 浏览器, end ok, data 打开 浏览器, end ok, "
				+ "end 5, end ok]", events.toString());
	}

	@Test
	public void workerThreadEndsTheSessionAndExitStopsListening() {
		CloudSession session = new CloudSession(context);
		// With no params the work runs on a worker thread, so the test waits up to 5000 ms for
		// both events.
		session.startUpload(listener, "a.txt", null, "a".getBytes());
		TestHost.waitFor(() -> events.size() == 2, 5000);
		assertEquals("[data a.txt, end ok]", events.toString());

		// A session the caller exits ends without telling its listener.
		CloudSession stopped = new CloudSession(context);
		// Exited before starting, so the download reports nothing and events stays at two.
		stopped.exit();
		stopped.startDownload(listener, "crt=false,name=a.txt");
		assertEquals(2, events.size());
	}
}
