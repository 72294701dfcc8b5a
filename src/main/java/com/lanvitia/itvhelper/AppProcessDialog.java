/*
 * Modal dialog offering start or stop, clear data and uninstall for one app. It performs no action
 * itself: each choice is posted as message 18874481 with the action code in arg1 to the handler
 * passed to the constructor, and the dialog then closes. The running flag, set by show and
 * setRunning, decides whether the start/stop control sends stop or start. Each action has an icon
 * view and a button that behave the same.
 */
package com.lanvitia.itvhelper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class AppProcessDialog implements View.OnClickListener, View.OnKeyListener {
    private final int dismissWhat = 1;
    private final int delayMs = 10000;
    
	private Context context = null;
	private DialogHandler dialogHandler = null;
	private Handler messageHandler = null;
	private Dialog dialog = null;
	private TextView startStopIcon = null;
	private ImageView appIconView = null;
	private Button startStopButton = null;
	
	private TextView clearDataIcon = null;
	private Button clearDataButton = null;
	
	private TextView uninstallIcon = null;
	private Button uninstallButton = null;
	
	private String appName = null;
	private TextView titleView = null;
	private boolean running = false;
	
	/**
	 * Dismisses the dialog when it receives a dismissWhat message and a dialog exists; other
	 * messages go to the default handling.
	 */
	final class DialogHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if ((msg.what == dismissWhat) && (dialog != null)) {
				dialog.dismiss();
			} else {
				super.handleMessage(msg);
			}
		}
	}
	
	public AppProcessDialog(Context context, Handler messageHandler){
		this.context = context;
		this.messageHandler = messageHandler;
		dialog = new Dialog(context, R.style.dialog_translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.app_process_dlg);
		
		dialogHandler = new DialogHandler();
		
		titleView = (TextView)dialog.findViewById(R.id.title);
		appIconView = (ImageView)dialog.findViewById(R.id.app_icon);
		startStopIcon = (TextView)dialog.findViewById(R.id.start_stop_icon);
		startStopIcon.setOnClickListener(this);
		startStopButton = (Button)dialog.findViewById(R.id.start_stop_btn);
		startStopButton.setOnClickListener(this);
		
		clearDataIcon = (TextView)dialog.findViewById(R.id.clear_data_icon);
		clearDataIcon.setOnClickListener(this);
		clearDataButton = (Button)dialog.findViewById(R.id.clear_data_btn);
		clearDataButton.setOnClickListener(this);
		
		uninstallIcon = (TextView)dialog.findViewById(R.id.uninstall_app_icon);
		uninstallIcon.setOnClickListener(this);
		uninstallButton = (Button)dialog.findViewById(R.id.uninstall_app_btn);
		uninstallButton.setOnClickListener(this);
		
		running = false;
		appName = "";
	}
	
	public boolean isDialogShowing(){
		if((dialog != null) && dialog.isShowing()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Calling this while the dialog is open just refreshes its title, icon and start/stop state; a
	 * null bitmap falls back to the default app image.
	 */
	public void show(String name, Bitmap bitmap, boolean status){
		if (dialog != null) {
			appName = name;
			if(titleView != null){
				titleView.setText(name);
			}
			if((appIconView != null)&&(bitmap != null)){
				appIconView.setImageBitmap(bitmap);
			}else{
				appIconView.setImageResource(R.drawable.default_app);
			}
			if(status){
				running = true;
				startStopIcon.setBackgroundResource(R.drawable.stop_icon_unpress);
				startStopButton.setText(R.string.app_stop);
			}else{
				running = false;
				startStopIcon.setBackgroundResource(R.drawable.app_start_icon);
				startStopButton.setText(R.string.app_start);
			}
			if(!dialog.isShowing()){
				dialog.show();
			}
		}
	}
	
	/**
	 * Ignored while the dialog is hidden, so a status update arriving after it closes changes
	 * nothing here.
	 */
	public void setRunning(boolean isRun){
		if((dialog != null)&&dialog.isShowing()){
			if(isRun){
				running = true;
				startStopIcon.setBackgroundResource(R.drawable.stop_icon_unpress);
				startStopButton.setText(R.string.app_stop);
			}else{
				running = false;
				startStopIcon.setBackgroundResource(R.drawable.app_start_icon);
				startStopButton.setText(R.string.app_start);
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		if ((v == startStopIcon)||(v == startStopButton)) {
			if(running){
				sendAction(85); // stop app
			}else{
				sendAction(84); // start app
			}
		}else if((v == clearDataIcon)||(v == clearDataButton)){
			sendAction(83); // clear app data
		}else if((v == uninstallIcon)||(v == uninstallButton)){
			sendAction(86); // uninstall app
		}
		// Any click handled here closes the dialog, after the action has been posted.
		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Returns the result of sendMessage, or false when no handler was given.
	 */
	private boolean sendAction(int action){
		boolean res = false;
		if(messageHandler != null){
			Message message = messageHandler.obtainMessage();
			message.what = 18874481;
			message.arg1 = action;
			message.arg2 = 0;
			res = messageHandler.sendMessage(message);
		}
		return res;
	}
    
}
