// Stand-in for the speech SDK's (com.iflytek) recognizer dialog, which no registry serves. The
// recognizer is a cloud speech service that can't be had here: this dialog takes the words the
// user types as the recognized text, closed with a full stop as the recognizer closes its
// sentences; an empty entry is delivered empty. OK delivers them through the listener
// (onResults, then onEnd with no error); cancelling ends with a SpeechError.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {
	// Error code of a recognition the user cancelled.
	public static final int ERROR_CANCELLED = 20017;

	private RecognizerDialogListener listener = null;
	private EditText input = null;

	public RecognizerDialog(Context context, String params) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		input = new EditText(context);
		layout.addView(input);
		Button button = new Button(context);
		button.setText(android.R.string.ok);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deliver(input.getText().toString());
			}
		});
		layout.addView(button);
		setContentView(layout);
	}

	// The engine picks the cloud grammar; typed words need none.
	public void setEngine(String engine, String params, String grammar) {
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	private void deliver(String words) {
		if (words.length() > 0 && !words.matches(".*[。.？?！!]$")) {
			words = words + "。";
		}
		if (listener != null) {
			ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
			results.add(new RecognizerResult(words));
			listener.onResults(results, true);
			listener.onEnd(null);
		}
		dismiss();
	}

	@Override
	public void cancel() {
		super.cancel();
		if (listener != null) {
			listener.onEnd(new SpeechError(ERROR_CANCELLED, 0));
		}
	}
}
