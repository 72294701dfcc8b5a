/*
 * Provides a remote-control screen that turns touch gestures, three soft buttons and speech into
 * key presses and text commands for a networked device. onCreateView finds the target device,
 * either from discovery or from saved preferences, points the key controller at its address, and
 * wires up a gesture pad, the Home/Back/Menu images and a list of four voice modes. Choosing a
 * mode stores a keyword prefix and opens a speech dialog. When recognition ends, the prefixed text
 * is searched for a command keyword, trimmed and posted to the remote address, and the outcome is
 * shown in the status text. Taps and flings become centre or directional D-pad presses, each sent
 * as a key down followed by a key up.
 */
package com.lanvitia.itvhelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.input.RemoteController;
import com.lanvitia.upnp.DeviceWrapper;

import java.util.ArrayList;

import org.teleal.cling.model.meta.Device;

public class VoiceControl extends PlaybackFragment implements OnClickListener{

	final String voiceTag = "VOICE";
	private LayoutInflater inflater = null;

	private Button      deviceButton = null;
	private TextView    deviceNameView = null;

	private Device 		device = null;
	private String		address = null;
	private String		deviceName = null;
	
	private ImageView  homeButton = null;
	private ImageView  backButton = null;
	private ImageView  menuButton = null;
	
	ImageView guiderView = null;
	ImageView dotView = null;
	
	private ImageView upArrow = null;
	private ImageView downArrow = null;
	private ImageView leftArrow = null;
	private ImageView rightArrow = null;
	
	/**
	 * Starts true so the guide image shows until the first touch on the gesture pad. Nothing here
	 * sets it back to true.
	 */
	boolean guiderVisible = true;
	
	public TextView statusText = null;

	/**
	 * Holds the latest recognition text. onResults overwrites it, and onEnd prepends the mode
	 * keyword before parsing it.
	 */
	private String	recognizedText = "";

	/**
	 * Set from the tapped list row before the speech dialog opens. modeKeyword is prepended to the
	 * recognized text, so the fourth row's empty keyword leaves the command to whatever keyword
	 * the user speaks.
	 */
	public	VoiceMode mode = VoiceMode.VOICE_MODE_OTHER;
	
	public	String modeKeyword = "";
	
	/**
	 * Messages arrive from keyController, which gets this handler in onCreateView, and are shown on
	 * this screen.
	 */
	Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg)  {
			// Code 1002 calls runDelayed with 300. Code 1001 shows a network-error toast. Code
			// 11002 writes a connection-failure message to the status line if that view exists.
			switch (msg.what) {
			
			case 1002:
				runDelayed(300);
				break;
				
			case 1001:
				Toast.makeText(activity, R.string.err_network, 
						Toast.LENGTH_SHORT).show();
				break;

			case 11002:
                if(statusText != null)
                   statusText.setText("创建网络连接失败，请检查网络");
                break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		keyController.setUiHandler(handler);
		
		inputMode = ITVHelper.InputMode.VOICE_MODE;
		
		View view = inflater.inflate(R.layout.voicecontrol, null);
        deviceButton = (Button)view.findViewById(R.id.button1);
        deviceButton.setOnClickListener(this);

        deviceNameView = (TextView)view.findViewById(R.id.textView1);
        deviceNameView.setOnClickListener(this);
        statusText = (TextView)view.findViewById(R.id.textStatus);

        // A device found on the network takes precedence. Without one, the name and IP saved in
        // preferences are used, and either of them may be null.
        device = AppUtils.getDevice(); 
		if (device == null) {
			DevicePrefs prefs = new DevicePrefs(activity);
			deviceName = prefs.getDeviceName();
			address = prefs.getDeviceIp();
		} else {
			address = DeviceWrapper.getHost(device);
			deviceName = DeviceWrapper.getFriendlyName(device);
		}

		// The appended down-pointing triangle goes with the label's click handling: tapping the
		// name opens the device list in onClick.
		if(deviceName != null) {
		    deviceNameView.setText(deviceName + " \u25BC");
		} else {
		    deviceNameView.setText(R.string.no_connect);
		}

		// Without an address the controller is not replaced or re-pointed, so key presses go
		// wherever it already points.
		if(address != null) {
			keyController = RemoteController.getInstance();
			keyController.setRemoteAddress(address);
		}
		
        ListView listVoice = (ListView)view.findViewById(R.id.listVoice);
        listVoice.setAdapter(new VoiceListAdapter());
        listVoice.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				// Row positions follow the order of voiceItems: 0 is search, 1 is channel switch,
				// 2 is open app, and 3 is free-form with no prefix.
				switch (position) {
				case 0:
					mode = VoiceMode.VOICE_MODE_SEARCH;
					modeKeyword = "搜索";
					break;
				case 1:
					mode = VoiceMode.VOICE_MODE_SWITCH;
					modeKeyword = "换台";
					break;
				case 2:
					mode = VoiceMode.VOICE_MODE_OPEN;
					modeKeyword = "打开";
					break;
				case 3:
					mode = VoiceMode.VOICE_MODE_SWITCH;
					modeKeyword = "";
					break;
				default:
					break;
				}
				
				// A new dialog is built on every tap. Its results go to dialogListener, which
				// parses them in onEnd.
				VoiceSearchDialog dialog = new VoiceSearchDialog(activity, "appid="+ "YOUR_APP_ID");
				dialog.setEngine("sms", null, null);
				dialog.setListener(dialogListener);
				dialog.show();
			}
		});
        
        guiderView = (ImageView) view.findViewById(R.id.imgGuider);
        dotView = (ImageView) view.findViewById(R.id.imgDot);
        
        upArrow = (ImageView) view.findViewById(R.id.imgUp);
        downArrow = (ImageView) view.findViewById(R.id.imgDown);
        leftArrow = (ImageView) view.findViewById(R.id.imgLeft);
        rightArrow = (ImageView) view.findViewById(R.id.imgRight);        
        
        gestureDetector = new GestureDetector(activity, gestureListener);
        
        // guiderVisible lives on the fragment, so a recreated view keeps the guide hidden once a
        // touch has dismissed it.
        guiderView.setVisibility(guiderVisible ? View.VISIBLE : View.GONE);
        FrameLayout frameGesture = (FrameLayout) view.findViewById(R.id.frameGesture);
        frameGesture.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View view, MotionEvent event) {
				
				// Centres the dot on the finger. With a 40x40 dot at touch point (100, 60), it is
				// laid out at left 80, top 40, right 120, bottom 80.
				int DOT_WIDTH = dotView.getWidth();
				int DOT_HEIGHT = dotView.getHeight();			
				final int l = (int)event.getX() - DOT_WIDTH / 2;
				final int t = (int)event.getY() - DOT_HEIGHT / 2;
				final int r = (int)event.getX() + DOT_WIDTH / 2;
				final int b = (int)event.getY() + DOT_HEIGHT / 2;
				dotView.layout(l, t, r, b);
				
				if (guiderVisible) {
					guiderView.setVisibility(View.GONE);
					guiderVisible = false;
				}
				
				// The dot is visible only between finger down and finger up, and it follows every
				// move in between.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dotView.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
					dotView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
				
				// Every event goes to the detector so it can recognise taps and flings. Its return
				// value decides whether this listener consumes the event.
				return gestureDetector.onTouchEvent(event);
			}
		});
        
        
        homeButton = (ImageView) view.findViewById(R.id.imgVoiceHome);
        homeButton.setOnTouchListener(buttonTouchListener);
        backButton = (ImageView) view.findViewById(R.id.imgVoiceBack);
        backButton.setOnTouchListener(buttonTouchListener);
        menuButton = (ImageView) view.findViewById(R.id.imgVoiceMenu);
        menuButton.setOnTouchListener(buttonTouchListener);
                
		return view;
	}


	private GestureDetector.SimpleOnGestureListener gestureListener =
			new GestureDetector.SimpleOnGestureListener()
	{		

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A single tap becomes a centre (OK) press, sent as key down then key up.
			final int keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
			keyController.postKeyPress(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			keyController.postKeyPress(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true marks the down event as handled, so the frame's touch listener
			// consumes it and keeps receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			final int HORIZONTAL = 0;
			final int VERTICAL = 1;
			int x = (int) (e2.getX() - e1.getX());
			int y = (int) (e2.getY() - e1.getY());

			Animation anim = null;
			int keyCode = KeyEvent.KEYCODE_DPAD_UP;
			// The larger absolute displacement picks the axis, and equal magnitudes count as
			// horizontal. For example, x = -120 and y = 30 gives a left press and flashes the left
			// arrow.
			int direction = (Math.abs(x) < Math.abs(y) ? VERTICAL : HORIZONTAL);			
			if (direction == HORIZONTAL) {
				if (x > 0) {
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					anim = AnimationUtils.loadAnimation(activity, R.anim.shine);
					anim.setAnimationListener(
							new HideOnAnimationEnd(rightArrow));
					rightArrow.setVisibility(View.VISIBLE);
					rightArrow.startAnimation(anim);
				} else {
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					anim = AnimationUtils.loadAnimation(activity, R.anim.shine);
					anim.setAnimationListener(
							new HideOnAnimationEnd(leftArrow));
					leftArrow.setVisibility(View.VISIBLE);
					leftArrow.startAnimation(anim);
				}
			} else {
				if (y > 0) {
					keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					anim = AnimationUtils.loadAnimation(activity, R.anim.shine);
					anim.setAnimationListener(
							new HideOnAnimationEnd(downArrow));
					downArrow.setVisibility(View.VISIBLE);
					downArrow.startAnimation(anim);
				} else {
					keyCode = KeyEvent.KEYCODE_DPAD_UP;
					anim = AnimationUtils.loadAnimation(activity, R.anim.shine);
					anim.setAnimationListener(
							new HideOnAnimationEnd(upArrow));
					upArrow.setVisibility(View.VISIBLE);
					upArrow.startAnimation(anim);
				}
			}
			
			// Each fling produces exactly one directional press, sent as a down event followed by
			// an up event.
			keyController.postKeyPress(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			keyController.postKeyPress(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			
			return true;
		}		

	};

	
	GestureDetector gestureDetector = null;
	
	private OnTouchListener buttonTouchListener = new OnTouchListener() {

		public boolean onTouch(View view, MotionEvent event) {
			final int action = event.getAction();
			// The touch action is passed through as the key action: MotionEvent and KeyEvent both
			// use 0 for down and 1 for up, so pressing sends key down and lifting sends key up.
			// Any other view yields key code 0.
			int whichKey = KeyEvent.KEYCODE_HOME;
			if (homeButton == view) {
				whichKey = KeyEvent.KEYCODE_HOME;
			} else if (backButton == view) {
				whichKey = KeyEvent.KEYCODE_BACK;
			} else if (menuButton == view) {
				whichKey = KeyEvent.KEYCODE_MENU;
			} else {
				whichKey = 0;
			}
			keyController.postKeyPress(new KeyEvent(action, whichKey));
			return false;
		}

	};

	
	/**
	 * Attached to each fling's shine animation, so the arrow made visible for that fling is hidden
	 * again when the animation finishes, giving a brief flash.
	 */
	private final class HideOnAnimationEnd implements AnimationListener {
		View view = null;
		
		public HideOnAnimationEnd(View v) {
			view = v;
		}

		public final void onAnimationEnd(Animation a) {
			view.setVisibility(View.INVISIBLE);
		}

		public final void onAnimationRepeat(Animation a) {}

		public final void onAnimationStart(Animation a) {}
	}
	
	/**
	 * Shows one row per voiceItems entry with its icon and label. It uses the inflater saved in
	 * onCreateView, so that method must have run first.
	 */
	private final class VoiceListAdapter extends BaseAdapter { @Override
		public final int getCount() {
			return voiceItems.length;
		}

		@Override
		public final Object getItem(int position) {
			return voiceItems[position];
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			VoiceItem item = voiceItems[position];
			View view = inflater.inflate(R.layout.voicelist_item, null);
			((ImageView)view.findViewById(R.id.VoiceIcon)).setImageResource(item.iconRes);
			((TextView) view.findViewById(R.id.VoiceName)).setText(item.label);
			return view;
		}
	}

	/**
	 * Order matters: each index is the position that onItemClick maps to a mode and keyword.
	 */
	private final VoiceItem[] voiceItems = new VoiceItem[] {
			new VoiceItem(R.drawable.movie_search, "影视搜索"),
			new VoiceItem(R.drawable.change_channel, "语音换台"),
			new VoiceItem(R.drawable.app_search, "应用搜索"),
			new VoiceItem(R.drawable.fuzzy_search, "模糊搜索"),
	};
	
	public static final class VoiceItem {
		public String label = null;
		public int 	  iconRes = 0;
		
		public VoiceItem(int res, String label) {
			iconRes = res;
			this.label = label;
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final boolean onKeyEvent(KeyEvent event) {
		// Only a Back key-down is consumed, and only when an activity is attached: it shuts the
		// activity down. Everything else returns false.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			
			case KeyEvent.KEYCODE_BACK:
				if(activity != null) {
					activity.shutdown();
					return true;
				}
				break;
			default:
				break;
			}
			break;
			
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Tells the remote device when the speech dialog opens and closes, by posting a status string
	 * to the controller's current address before the base lifecycle code runs.
	 */
	final class VoiceSearchDialog extends RecognizerDialog {

		public VoiceSearchDialog(Context context, String params) {
			super(context, params);
		}
		
		protected void onStart() {
			keyController.postAuthentication(keyController.getRemoteAddress(), "开启语音中");
			super.onStart();
		};
		
		protected void onStop() {
			keyController.postAuthentication(keyController.getRemoteAddress(), "用户关闭语音");
			super.onStop();
		};
		
		@Override
		public void cancel() {
			super.cancel();
		}
		
		public void onPanelClosed(int featureId, Menu menu) {
			super.onPanelClosed(featureId, menu);
			
		}

	}
	
	RecognizerDialogListener	dialogListener = new RecognizerDialogListener()
	{
		public void onResults(ArrayList<RecognizerResult> recognizerArray, boolean isReady)
		{
			// Only the first candidate is kept, and each call replaces the previous text rather
			// than appending to it.
			recognizedText = recognizerArray.get(0).text;
			System.out.println(recognizedText);
		}

		public void onEnd(SpeechError error)
		{
			// A non-null error ends recognition without sending anything or changing the status
			// line.
			if (error == null) {
				recognizedText = modeKeyword + recognizedText;
				Log.d("VOICESEARCH", "-------------->>>>TEXT::::"+recognizedText);
				// Find the command keyword, cut the text down to it and send it to the device
				boolean sent = true;
				String text = recognizedText;
				String keyword = null;
				int keyType = -1;

				int len = text.length();
				// Scans start positions for the first of 搜索 (search), 打开 (open) or 换台/切台/播台
				// (channel change). Because i stays below len - 2, a keyword is found only when at
				// least one character follows it, so a bare two-character keyword leaves keyType
				// at -1.
				for(int i = 0; i < len && i < (len - 2) ; i++) {
					if(text.substring(i).startsWith("搜索")) {
						keyType = 1;
					    keyword = "搜索";
						break;
					} else if(text.substring(i).startsWith("打开")) {
						keyType = 2;
						keyword = "打开";
						break;
					} else if(text.substring(i).startsWith("换台") || 
							text.substring(i).startsWith("切台") ||
                            text.substring(i).startsWith("播台")) {
						keyType = 3;
						keyword = "换台";
						break;	
					}
				}
				
				// Each branch that keeps text drops its last character. With type -1 that happens
				// only when the text is longer than one character.
				switch(keyType) {
				case -1:
					if(text.length() > 1)
					   text = text.substring(0, text.length() - 1);
					break;
				case 1:
					// Cuts everything before the keyword. For example, 我要搜索新闻。 has its keyword at
					// index 2 and becomes 搜索新闻.
					int startPosition = text.indexOf(keyword);
					text = text.substring(startPosition, text.length() - 1);
					break;
				case 2:
					startPosition = text.indexOf(keyword);
					text = text.substring(startPosition, text.length() - 1);
					break;
				case 3:
					String temp = null;
					len = text.length();

                    if(len < 2) {
                        break;
                    }

					// Each occurrence of a channel keyword rebuilds temp as 换台 plus the text after
					// it, so the last occurrence wins and 切台/播台 are normalised to 换台. For example,
					// 切台中央一台。 gives temp 换台中央一台。 and text 换台中央一台.
					for(int i = 0; i < len; i++) {
						if(text.substring(i).startsWith("换台") || 
							text.substring(i).startsWith("切台") ||
							text.substring(i).startsWith("播台")) {
							Log.d("VOICE", "convert BEFORE------------>>>"+text.substring(i));
							temp = "换台" + text.substring(i + 2);
							Log.d("VOICE", "convert AFTER------------>>>"+temp);
						}
					}

					startPosition = temp.indexOf(keyword);
					text = temp.substring(startPosition, temp.length() - 1);
					break;
				case 4:
					keyController.postKeyPress(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
					keyController.postKeyPress(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER));
					text = "";
					break;
				default:
					text = "";
					break;
				}

				// A non-empty command is posted to the controller's address through
				// postAuthentication and shown in the status line. An empty one shows the re-enter
				// prompt instead.
				if(text.length() > 0) {
				    keyController.postAuthentication(keyController.getRemoteAddress(), text);
					if(statusText != null) {
						statusText.setText("语音指令：\n" + "\t" + text);
					}
				} else {
					sent = false;
				}
				
				if(sent == false && statusText != null) {
					statusText.setText("输入指令出错，请重新输入");
				}
			}
		}
	};

	enum VoiceMode {
		VOICE_MODE_SEARCH,
		VOICE_MODE_OPEN,
		VOICE_MODE_SWITCH,
		VOICE_MODE_OTHER,
	}

	@Override
	public void onClick(View v) {
		// The device button shuts the activity down, and the name label opens DeviceListActivity
		// to pick another device.
		if(v == deviceButton) {
			activity.shutdown();
		} else if (v == deviceNameView) {
            Intent intent = new Intent();
            intent.setClass(activity, DeviceListActivity.class);
            this.startActivity(intent);
        }
	}
}
