// Stand-in for the speech SDK's (com.iflytek) recognition result, which no registry serves.
package com.iflytek.speech;

public class RecognizerResult {
	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}
