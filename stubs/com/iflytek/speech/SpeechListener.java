// Stand-in for the speech SDK's (com.iflytek) session listener, which no registry serves.
package com.iflytek.speech;

public interface SpeechListener {
	void onData(byte[] data);

	void onEnd(SpeechError error);
}
