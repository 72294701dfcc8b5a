/*
 * Shows a touch-screen remote view. Touches on the screen image go to keyController as touch
 * events, and touches on the home, menu and back images go to it as key events. onCreateView sets
 * the input mode, resets touch state and installs the UI handler before it starts the screen with
 * the inflated image view. onPause pauses the screen and onStop stops it. Messages arriving on the
 * UI handler resume the screen, show a network error toast or call runDelayed.
 */
package com.lanvitia.itvhelper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public final class TouchScreenFragment extends PlaybackFragment
	implements View.OnClickListener {
	ITVHelper.InputMode mode = null;
	boolean visible = false, ready = false;
	
	private long lastEventTime = 0l;
	
	private ImageButton menuButton = null;
	private ImageView homeView = null, menuView = null, backView = null;
	
	/**
	 * Sends each touch action as a key event with a fixed key code. MotionEvent's down (0) and up
	 * (1) action codes equal KeyEvent's, so the action passes straight through. Returning false
	 * leaves the touch unconsumed.
	 */
	private final class KeyTouchListener implements View.OnTouchListener {
		private int keyCode;
		
		public KeyTouchListener(int keyCode) {
			this.keyCode = keyCode;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			keyController.postKeyPress(new KeyEvent(event.getAction(), keyCode));
			return false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inputMode = ITVHelper.InputMode.TOUCH_SCREEN;
		
		keyController.resetTouchState();
		// Code 1000 resumes the screen, 1001 and 1003 both show the network error toast, 1002
		// calls runDelayed(300), and any other code is ignored.
		keyController.setUiHandler(new Handler () {
			@Override
			public void handleMessage(Message msg) {				
				switch(msg.what) {
					case 1000:
						keyController.resumeScreen();
						break;
					
					case 1001:
					case 1003:
						Toast.makeText(activity.getApplicationContext(), R.string.err_network, Toast.LENGTH_SHORT).show();
						break;
					
					case 1002:
						runDelayed(300);
						break;
				}
			}
		});
		
		View view = inflater.inflate(R.layout.touchscreen, null);
		
		menuButton = (ImageButton) view.findViewById(R.id.btnMenu);
		menuButton.setOnClickListener(this);
		
		homeView = (ImageView) view.findViewById(R.id.imgHome);
		homeView.setOnTouchListener(new KeyTouchListener(KeyEvent.KEYCODE_HOME));
		
		menuView = (ImageView) view.findViewById(R.id.imgMenu);
		menuView.setOnTouchListener(new KeyTouchListener(KeyEvent.KEYCODE_MENU));
		
		backView = (ImageView) view.findViewById(R.id.imgBack);
		backView.setOnTouchListener(new KeyTouchListener(KeyEvent.KEYCODE_BACK));
		
		final ImageView screenView = (ImageView) view.findViewById(R.id.imgScreen);
		screenView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Screen touches go to keyController only while itvHelper.touchEnabled is set; otherwise
				// they are left unconsumed.
				return itvHelper.touchEnabled ? keyController.postTouchDown(v, event) : false;
			}
		});
		// The screen image is added to activity.menu's ignored views before keyController starts
		// drawing into it.
		activity.menu.addIgnoredView(screenView);
		// A Handler made with no arguments binds to the current thread's Looper, which here is the
		// thread running onCreateView.
		keyController.startScreen(screenView, new Handler());
		return view;
	}
		
	@Override
	public void onPause() {
		keyController.pauseScreen();
		super.onPause();
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		// When itvHelper.lockBack is set, Back is consumed here and the superclass never sees it.
		if(KeyEvent.KEYCODE_BACK == event.getKeyCode() && itvHelper.lockBack)
			return true;
		return super.onKeyEvent(event);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Only visible is reset when the view goes away; mode and ready keep their values.
		visible = false;
	}

	@Override
	public void onStop() {
		// stopScreen runs only when resumed is set, while onPause calls pauseScreen every time.
		if(resumed)
			keyController.stopScreen();
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		// Of the views built here, only menuButton is given this listener; the check still filters
		// out any other view.
		if(v == menuButton)
			activity.updateMenuState();
	}
}
