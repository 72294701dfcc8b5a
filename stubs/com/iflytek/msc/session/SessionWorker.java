// Stand-in for the speech SDK's (com.iflytek) session worker, which no registry serves: runs a
// SpeechSession's steps until it exits.
package com.iflytek.msc.session;

import com.iflytek.msc.log.DebugLog;
import com.iflytek.speech.SpeechError;

public class SessionWorker implements Runnable {
	private SpeechSession session = null;

	public SessionWorker(SpeechSession session) {
		this.session = session;
	}

	public void run() {
		session.loadParams();
		try {
			// Each process() call advances the session by a step; the time spent in one status
			// is limited by the session's timeout.
			while (session.status != SpeechSession.Status.exiting
					&& session.status != SpeechSession.Status.exited) {
				session.process();
				SpeechSession.checkTimeout(session.statusTime, session.timeout);
			}
		} catch (SpeechError e) {
			session.error = e;
		} catch (Exception e) {
			DebugLog.log(session.getClassName() + " failed: " + e);
			session.error = new SpeechError(1, 30000);
		}
		session.markExited();
	}
}
