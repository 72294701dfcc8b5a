/*
 * Collects an optional email and a feedback text, sends them as URL-encoded query parameters to
 * the feedback URL through an AppListLoader, and reports the result with a toast. The loader is
 * started in onCreate and stopped in onDestroy. Each commit click hands the loader this Handler,
 * and its replies arrive under the what value passed to load. The handler then closes the progress
 * dialog opened for that request. A delayed message to the same handler toggles the soft keyboard
 * shortly after the layout is shown.
 */
package com.lanvitia.itvhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitia.device.AppListLoader;
import com.lanvitia.device.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivityFeedBack extends Activity implements View.OnClickListener {
	private EditText emailInput;
	private EditText contentInput;
	private Button commitButton;
	private TextView backView;
	private AppListLoader feedbackSender = null;

	/**
	 * Passed to load and compared with arg2 on the success reply; only a match shows the success
	 * toast and closes the screen.
	 */
	private final int successCode = 0x100;

	private Dialog progressDialog = null;

	private Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 17825793:
				switch (msg.arg1) {
				case 36865:
					// progressDialog is assigned in onClick just before load is called, so a reply
					// finds it set.
					progressDialog.dismiss();
					// If arg2 differs from successCode, the dialog closes but the screen stays
					// open and no toast is shown.
					if (msg.arg2 == successCode) {
						msg.obj.toString();
						Toast.makeText(ActivityFeedBack.this,
								R.string.commit_success, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
					break;
				case 36866:
					progressDialog.dismiss();
					Toast.makeText(ActivityFeedBack.this, R.string.commit_fail,
							Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case 18874390:
				// toggleSoftInput flips the keyboard's current state, and any exception is
				// swallowed so that a missing input service does not end the activity.
				try {
					InputMethodManager imm = (InputMethodManager) getApplication()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.feedback);
		this.backView = ((TextView) findViewById(R.id.back_icon));
		this.commitButton = ((Button) findViewById(R.id.btn_commitFeedBack));
		this.emailInput = ((EditText) findViewById(R.id.editTxt_email));
		this.contentInput = ((EditText) findViewById(R.id.editTxt_feed));
		this.emailInput.requestFocus();

		this.backView.setOnClickListener(this);
		this.commitButton.setOnClickListener(this);

		this.feedbackSender = new AppListLoader();
		this.feedbackSender.start();
		// show the soft keyboard shortly after the layout is up
		handler.sendEmptyMessageDelayed(18874390, 300);
	}

	protected void onDestroy() {
		// feedbackSender is created unconditionally in onCreate, so it is non-null here.
		feedbackSender.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View arg0) {
		if (arg0 == this.backView) {
			finish();
		} else if (arg0 == commitButton) {
			String email = this.emailInput.getText().toString().trim();
			String content = this.contentInput.getText().toString().trim();

			try {
				// Trimming happens first, so input made only of spaces becomes empty and is not
				// sent; encoding turns, for example, "a b" into "a+b".
				email = URLEncoder.encode(email, "UTF-8");
				content = URLEncoder.encode(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// With empty content the click does nothing: no dialog is opened and no request is
			// made.
			if (content.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.foot_view, null);
				builder.setTitle(R.string.feed_back);
				builder.setView(view);
				TextView textView = (TextView) view
						.findViewById(R.id.txtvew_footView);
				textView.setText(R.string.commiting);
				progressDialog = builder.show();
				String url = AppUtils.getFeedbackUrl();
				// The email parameter is left out entirely when the field is empty.
				if (email.length() > 0) {
					url = AppUtils.appendQueryParam(url, "email", email);
				}
				url = AppUtils.appendQueryParam(url, "content", content);
				// The what value given here is the one the handler's first case matches, so the
				// loader's replies reach the dismiss-and-toast logic.
				feedbackSender.load(handler, url, successCode, 17825793);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		switch (keyCode) {
		// Back closes the screen and reports the key as handled; all other keys get the default
		// behaviour.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;
	}
}
