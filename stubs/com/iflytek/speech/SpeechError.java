// Stand-in for the speech SDK's (com.iflytek) error, which no registry serves: an error code and
// a detail code.
package com.iflytek.speech;

public class SpeechError extends Exception {
	private final int errorCode;

	public SpeechError(int errorCode, int detailCode) {
		super("speech error " + errorCode + " (" + detailCode + ")");
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
