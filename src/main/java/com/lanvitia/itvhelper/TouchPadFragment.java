/*
 * Shows a touch pad with left, right and centre buttons and turns touches on them into remote
 * input for a device. On creation it takes the device address from AppUtils' current device or,
 * failing that, from DevicePrefs, and points the shared RemoteController at it. A single touch
 * listener on the whole view hit-tests the first pointer, and the second when present, against the
 * three buttons. Left and right send press and release with codes 272 and 273. The centre pad
 * sends plain move events, or, while leftPressed holds, touch events carrying all three button
 * states, so one finger can hold the left button while another drags.
 */
package com.lanvitia.itvhelper;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvitia.device.AppUtils;
import com.lanvitia.device.DevicePrefs;
import com.lanvitia.input.RemoteController;
import com.lanvitia.upnp.DeviceWrapper;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.meta.Device;

public final class TouchPadFragment extends PlaybackFragment implements View.OnClickListener {
	
	/**
	 * Touching the left button, or the first move on the pad while it is held, sets TYPE_MOUSE; a
	 * plain pad drag returns to TYPE_PAD.
	 */
	public enum TouchMode {TYPE_PAD, TYPE_MOUSE}
	
	/**
	 * Touch coordinates in this view's own space.
	 */
	static final class Point {
		public Point() {
			x=0;
			y=0;
		}
		public Point(float x, float y) {
			this.x=x;
			this.y=y;
		}
		float x; 
		float y;
	};
	
	final String touchTag = "TOUCHPAD";
	
	private Button actionButton =null;
	private TextView deviceNameView = null;
	
	private Device device=null;
	private String deviceAddress = null;
	private String deviceName =null;	


    Button spareButton1=null;
    Button spareButton2=null;
    Button spareButton3=null;
    Button spareButton4=null;
    Button spareButton5=null;
    Button spareButton6=null;
    Button spareButton7=null;
    Button spareButton8=null;
   
    /**
     * The three hit-test targets in the order left, right, centre; the first button that matches
     * in this order wins.
     */
    public List<Button> padButtons = null;

	public TouchMode touchMode = TouchMode.TYPE_PAD;
	
	Button leftButton = null;
	Button rightButton = null;
	Button centerButton = null;
	
	private Point primaryPoint = null;
	private Point secondaryPoint = null;
	
	Button touchedButton = null;
	Button secondTouchedButton = null;
	
	public boolean active = false;

	private float offset = 0;
    private int pointerX = 0;
    private int pointerY = 0;
    Point startPoint = new Point(0, 0);
    Point endPoint =  new Point(0, 0);
    
    private boolean mouseDown = false; // simply to know when we are sending mouse down event
    
    /**
     * Button states are 0 for pressed and 1 for released, as passed to postHomeKey and postTouch;
     * centerState is never changed in this class.
     */
    int leftButtonState = 1;
    int centerState = 1;
    int rightButtonState = 1;
    
    /**
     * True while the left button is held, which decides whether the centre pad sends drags with
     * button state or plain moves.
     */
    public boolean leftPressed = false;
	
	
	@Override
	public final View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.touchpadlayout, null);
		
		actionButton = (Button) v.findViewById(R.id.button1);		
		actionButton.setOnClickListener(this);
		
		deviceNameView = (TextView)v.findViewById(R.id.textView1);
		deviceNameView.setOnClickListener(this);
		device = AppUtils.getDevice();
		
		// With no current device, the name and address come from stored preferences and either may
		// be null.
		if(device== null){
			DevicePrefs devicePrefs = new DevicePrefs(activity);
			deviceName = devicePrefs.getDeviceName();
			deviceAddress = devicePrefs.getDeviceIp();
		}else{
			deviceAddress = DeviceWrapper.getHost(device);
			deviceName =  DeviceWrapper.getFriendlyName(device);
		}
		
       
		if (deviceName != null)
			deviceNameView.setText(deviceName+" \u25BC");
		else
			deviceNameView.setText(R.string.no_connect);
		
		// The controller is given an address only when one is known.
		if (deviceAddress != null){
			keyController = RemoteController.getInstance();
			keyController.setRemoteAddress(deviceAddress);
		}
		
		padButtons = new ArrayList<Button>();
		
		 leftButton = (Button) v.findViewById(R.id.padbtnleft);		
		padButtons.add(leftButton);
		 rightButton = (Button) v.findViewById(R.id.padbtnright);		
		padButtons.add(rightButton);
		 centerButton = (Button) v.findViewById(R.id.padbutton);
		padButtons.add(centerButton);
		
		// One listener on the root sees every pointer, so presses are found by hit-testing rather
		// than by the buttons' own listeners.
		v.setOnTouchListener(touchListener);
		
		inputMode = ITVHelper.InputMode.TOUCH_PAD;
		
		return v;
	}
	
	@Override
	public final void onResume()   {      
        super.onResume();
    }
	
    @Override
	public final void onPause() {
	    super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		// The action button shuts the activity down; tapping the device name opens the device list
		// for a result.
		if (v == actionButton) {
			
			activity.shutdown();
		}else if(v == deviceNameView){
			Intent addDeviceIntent = new Intent();
			addDeviceIntent.setClass(activity, DeviceListActivity.class);
			startForResult(addDeviceIntent);
		}
	}

	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// get two touch points and switch
			
			int event_action = event.getAction();
			
			// The buttons' rectangles are in window coordinates and the event's points in this
			// view's; this view's place in the window moves the rectangles onto the points.
			int[] at = new int[2];
			v.getLocationInWindow(at);
			
			// The second pointer is hit-tested only when at least two are down; otherwise both
			// second-pointer fields are cleared, so the second-pointer block below is skipped.
			if (event.getPointerCount() >= 2) {
				secondaryPoint = new Point(event.getX(1),event.getY(1));
		    	for (Button b : padButtons) {
		    		Rect r = new Rect();
		    		b.getGlobalVisibleRect(r);
		    		r.offset(-at[0], -at[1]);
		    		// The strict comparisons against the edges widen each rectangle by one pixel
		    		// per side. Example: for a button spanning x 10 to 50, any x above 9 and below
		    		// 51 counts as inside.
		    		if (r.left-1 < secondaryPoint.x && secondaryPoint.x < r.right+1 
		    				&& r.top-1 < secondaryPoint.y && secondaryPoint.y < r.bottom+1)  {
		    			// Each non-matching button resets the field, so a pointer over no button
		    			// leaves it null.
		    			secondTouchedButton = b;
		    			break;
		    		} else {
		    			secondTouchedButton = null;
		    		}
		    	}
			} else {
				secondaryPoint = null;
				secondTouchedButton = null;
			}
			
			primaryPoint = new Point(event.getX(0),event.getY(0));
	    	for (Button b : padButtons) {
	    		Rect r = new Rect();
	    		b.getGlobalVisibleRect(r);
	    		r.offset(-at[0], -at[1]);
	    		if (r.left-1 < primaryPoint.x && primaryPoint.x < r.right+1 
	    				&& r.top-1 < primaryPoint.y && primaryPoint.y < r.bottom+1)  {
	    			touchedButton = b;
	    			break;
	    		} else {
	    			touchedButton = null;
	    		}
	    	}
			
	    	// Only the primary pointer's button is handled here; a primary pointer over no button
	    	// sends nothing.
	    	if (touchedButton != null) {
		    	switch (touchedButton.getId()) 
		    	{
		    	case R.id.padbutton:
		    		if(leftPressed)
		    		{
		    			// The copy keeps the original action, including its pointer index bits,
		    			// but places it at the primary point with no meta state.
		    			MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
		                		SystemClock.uptimeMillis(),event_action,primaryPoint.x,primaryPoint.y, 0);
		    			// Releases and presses are recognised for pointer indices 0, 1 and 2 only.
		    			if( (MotionEvent.ACTION_UP == motionEvent.getAction() || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP || event.getAction() == MotionEvent.ACTION_POINTER_3_UP ))
		    			{

		    				leftButtonState = 1;
		    				keyController.postHomeKey(leftButtonState,272);
		    				motionEvent.setAction(MotionEvent.ACTION_UP);
		    				mouseDown = false;
		    			} else
		    			if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN )){
		    				leftButtonState = 0;
		    				keyController.postHomeKey(leftButtonState,272);
		    				motionEvent.setAction(MotionEvent.ACTION_DOWN);
		    				mouseDown = true;
		    			} else
		    			if(MotionEvent.ACTION_MOVE == motionEvent.getAction())
		    			{
		    				// On a move, the first one after pad mode is rewritten as a down so
		    				// the remote sees a press before the drag, and the mode becomes
		    				// TYPE_MOUSE so later moves pass unchanged.
		    				mouseDown = false;
		    				
		    				if (touchMode == TouchMode.TYPE_PAD) {
		    					touchMode = TouchMode.TYPE_MOUSE;
		    					motionEvent.setAction(MotionEvent.ACTION_DOWN);
		    				}
		    			}
		    			// Every event that reaches this point, whether press, release, move or
		    			// other, is sent with the current button states.
		    			keyController.postTouch(touchedButton, motionEvent, leftButtonState, centerState, rightButtonState);
		    			break;
		    		}
		    		
		    		// finger drag
		    		touchMode = TouchMode.TYPE_PAD;
		    		// With no left button held, the pad sends the raw event as a plain move.
		    		keyController.postTouchMove(touchedButton, event);
		    		break;
				case R.id.padbtnleft:
				{
					// Any touch on the left button switches to mouse mode, including a move.
					touchMode = TouchMode.TYPE_MOUSE;
					if(( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP || event.getAction() == MotionEvent.ACTION_POINTER_3_UP ))
	    			{
	    				leftButtonState = 1;
	    				leftPressed = false;
    					leftButton.setPressed(false);
	    				keyController.postHomeKey(leftButtonState,272);
	    			}else
	    			if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN )){
	    				leftButtonState = 0;
	    				leftPressed = true;
    					leftButton.setPressed(true);
	    				keyController.postHomeKey(leftButtonState,272);
	    			}
					break;
				}
				case R.id.padbtnright:
				{

					// The right button sends code 273; unlike the left it neither changes the mode
					// nor sets a held flag.
					if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP || event.getAction() == MotionEvent.ACTION_POINTER_3_UP )
	    			{
						rightButtonState = 1;
						rightButton.setPressed(false);
						keyController.postHomeKey(rightButtonState,273);
	    			}else if ( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN )
	    			{
	    				rightButtonState = 0;
	    				rightButton.setPressed(true);
	    				keyController.postHomeKey(rightButtonState,273);
	    			}

				}
				break;
		    		
				default:
					break;
				}
			}

	    	
			// The second pointer is handled only when both pointers are on buttons and on
			// different ones; two fingers on the same button act once, through the block above.
			if (secondTouchedButton != null && touchedButton !=null) {
		    	switch (secondTouchedButton.getId()) {
				case R.id.padbutton:
					if(secondTouchedButton.getId() != touchedButton.getId())
					{
						if(leftPressed)
						{
							if(( MotionEvent.ACTION_UP == event.getAction() || event.getAction() == MotionEvent.ACTION_POINTER_UP ||event.getAction() == MotionEvent.ACTION_POINTER_2_UP|| event.getAction() == MotionEvent.ACTION_POINTER_3_UP ))
			    			{
			    				leftButtonState = 1;
			    				mouseDown = false;
			    				keyController.postHomeKey(leftButtonState,272);
			    			} else
			    			if(( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN ))
			    			{
			    				mouseDown = true;
			    				leftButtonState = 0;
			    				keyController.postHomeKey(leftButtonState,272);

			    			} else
			    			if( MotionEvent.ACTION_MOVE == event.getAction())
			    			{
			    				// A move re-sends the press only while mouseDown is false, and
			    				// then sets it, so later moves do not repeat the press.
			    				if(!mouseDown)
			    				{
			    					mouseDown = true;
			    					keyController.postHomeKey(leftButtonState,272);
			    				}
			    			}
							// Built at the second pointer's point with the raw action, which,
							// unlike in the primary case, is never rewritten.
							MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
					                SystemClock.uptimeMillis(),event.getAction(),secondaryPoint.x,secondaryPoint.y, 0);
			    			keyController.postTouch(secondTouchedButton, motionEvent, leftButtonState, centerState, rightButtonState);
			    			break;
						}
						
		    			// With no left button held, a second finger on the pad sends a plain move.
		    			keyController.postTouchMove(secondTouchedButton, event);
					}
		    		break;
		    	case R.id.padbtnleft:
					// The left button as second pointer updates the same flags and sends the same
					// codes as when it is the primary.
					if(secondTouchedButton.getId() != touchedButton.getId())
	    			{
	    				if(( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP || event.getAction() == MotionEvent.ACTION_POINTER_3_UP ))
		    			{
		    				leftButtonState = 1;
		    				leftPressed = false;
		    				leftButton.setPressed(false);
		    				keyController.postHomeKey(leftButtonState,272);
		    			} else
		    			if(( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN  ))
		    			{
		    				leftButtonState = 0;
		    				leftPressed = true;
		    				leftButton.setPressed(true);
		    				keyController.postHomeKey(leftButtonState,272);
		    			}

	    			}
					break;
				case R.id.padbtnright:
					
					if(secondTouchedButton.getId() != touchedButton.getId())
	    			{
	    				if(( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP || event.getAction() == MotionEvent.ACTION_POINTER_3_UP ))
		    			{
		    				rightButtonState = 1;
		    				rightButton.setPressed(false);
		    				keyController.postHomeKey(rightButtonState,273);
		    			} else
		    			if(( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN  ))
		    			{
		    				rightButtonState = 0;
		    				rightButton.setPressed(true);
		    				keyController.postHomeKey(rightButtonState,273);
		    			}

	    			}
		    		break;
				default:
					break;
				}
			}	
			
			// Consuming every event keeps the gesture's later moves and releases coming to this
			// listener.
			return true;
		}
	};
    
}
