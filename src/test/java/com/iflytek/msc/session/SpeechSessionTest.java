/*
 * Checks that a speech session stuck in recording past its timeout exits with error code 2.
 */
package com.iflytek.msc.session;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechSessionTest {

	@Test
	public void sessionStuckInAStatusTimesOut() {
		SpeechSession session = new SpeechSession(RuntimeEnvironment.getApplication()) {
			@Override
			protected void process() {
				// Starts recording, then waits for sound that never comes.
				if (status == Status.init) {
					setStatus(Status.recording);
				}
				SystemClock.sleep(100);
			}
		};
		// The 1000 ms timeout expires while process keeps sleeping 100 ms per call without leaving
		// recording.
		session.setParam("crt=false,timeout=1000");
		session.start2();
		// Asserted right after start2 returns, so start2 runs the session to its end.
		assertEquals(SpeechSession.Status.exited, session.getStatus());
		assertEquals(2, session.error.getErrorCode());
	}
}
