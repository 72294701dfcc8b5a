/*
 * Application object holding the remote's global settings and the sensor, wake-lock and audio
 * hooks used by screens. loadPreferences has to run before any setter, because each setter writes
 * through prefsEditor, which it creates from the HostInfo preferences. initSensorManager has to
 * run before enableSensors or disableSensors. Sensor events reach mainController's keyController
 * while a controller is attached, and shutdown releases sensors, the wake lock and audio only in
 * that case.
 */
package com.lanvitia.itvhelper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.lanvitia.input.RemoteController;

public class ITVHelper extends Application implements SensorEventListener
{
	//Main controller
    final String logTag = "iTVHelper";
    SensorManager sensorManager = null;
    PlaybackFragment mainController = null;
    PowerManager.WakeLock wakeLock;
    RemoteController audioController = RemoteController.getInstance();
    final boolean debugMode = false;
    static boolean paused = false;
    
    int delay = 0;
    String hostName = null;
    String hostAddress = null;
    Sensor accelerometer = null;
    Sensor orientationSensor = null;
    
    //Global setting
    boolean sensorEnabled = true;
    boolean touchEnabled = true;
    SharedPreferences.Editor prefsEditor = null;
    PowerManager powerManager = null;
    boolean screenLock = true;
    boolean upgradeEnabled = true;
    boolean lockHome = true;
    boolean lockMenu = false;
    boolean lockBack = false;
    boolean lockSearch = true;
    boolean vibrate = true;
    boolean audioEnabled = false;
	public enum InputMode
	{
		REMOTE_CONTROL,
		KEY_BOARD_MODE,
		TOUCH_PAD,
		TOUCH_SCREEN,
		MOUSE_MODE,
		VOICE_MODE,
		SETTINGS,
		REMOTE_CONTROL_HOR
	};
	/**
	 * Starts as REMOTE_CONTROL, but loadPreferences replaces it with the stored mode or
	 * TOUCH_SCREEN. A stored name that is not an InputMode makes valueOf throw
	 * IllegalArgumentException.
	 */
	public InputMode mode = InputMode.REMOTE_CONTROL;
    
    /*
     * Enable sensor function
     */
    boolean enableSensors()
    {
		if (accelerometer == null)
		{
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (orientationSensor == null)
		{
			orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}
		boolean rc = false;
    	// Succeeds if either sensor registers. Because || short-circuits, the orientation sensor
    	// is registered only when the accelerometer registration fails.
    	if (sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)
    		|| sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST))
    	{
    		rc = true;
    		sensorEnabled = rc;
    	}
    	else
    	{
    		if (rc == false)
    		{
    			//unregister all sensors when register failed
    			sensorManager.unregisterListener(this);
    		}
    		sensorEnabled = rc;
    	}
    	//save to preference
		prefsEditor.putBoolean("sensor", sensorEnabled);
		prefsEditor.commit();
    	
    	return rc;
    }
    
    /*
     * Disable sensor function
     */
    boolean disableSensors()
    {
    	sensorManager.unregisterListener(this);
    	sensorEnabled = false;
		//save to preference
		prefsEditor.putBoolean("sensor", sensorEnabled);
		prefsEditor.commit();
    	return true;
    }
    
	/*
	 * Global setting for vibrate
	 */
	boolean setVibrate(boolean vibrate)
	{
		//save to config
		this.vibrate = vibrate;
		if (mainController != null)
		{
			// Also pushed to an attached controller so the change applies at once.
			mainController.keyController.vibrateEnabled = vibrate;
		}
		//save to preference
		prefsEditor.putBoolean("vibrate", this.vibrate);
		prefsEditor.commit();
		return true;
	}
	
    /*
     * Enable audio function
     */
	boolean setAudio(boolean audioEnabled)
	{
		this.audioEnabled = audioEnabled;
		//save to preference
		prefsEditor.putBoolean("audio", audioEnabled);
		prefsEditor.commit();
		
		// Audio is started or stopped after the choice is saved, so the stored value matches the
		// request even if the controller call has no effect.
		if (audioEnabled)
		{
			audioController.startAudio(0L);
		}
		else
		{
			audioController.stopAudio();
		}
		return true;
	}
	
    /*
     * Load preference
     */
	public final void loadPreferences()
	{
		SharedPreferences preferences = this.getSharedPreferences("HostInfo", Context.MODE_PRIVATE);
		// Creates prefsEditor, which every setter needs.
		prefsEditor = preferences.edit();
		this.delay = preferences.getInt("delay", 0);
		this.hostName = preferences.getString("name", null);
		this.hostAddress = preferences.getString("host", null);
		this.sensorEnabled = preferences.getBoolean("sensor", true);
		this.touchEnabled = preferences.getBoolean("touch", true);
		this.screenLock = preferences.getBoolean("screenlock", true);
		this.upgradeEnabled = preferences.getBoolean("upgrade", true);
		this.lockHome = preferences.getBoolean("lockhome", true);
		this.lockMenu = preferences.getBoolean("lockmenu", false);
		this.lockBack = preferences.getBoolean("lockback", false);
		this.lockSearch = preferences.getBoolean("locksearch", true);
		this.vibrate = preferences.getBoolean("vibrate", true);
		this.audioEnabled = preferences.getBoolean("audio", false);
		this.mode = InputMode.valueOf(preferences.getString("mode", 
									  InputMode.TOUCH_SCREEN.toString()));	
	}
	
	public final void initSensorManager()
	{
		sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
	}
	
	public final void shutdown()
	{
		// Does nothing when no controller is attached. The wake lock is released only while
		// screenLock is on.
		if (mainController != null)
		{
			if (sensorManager != null)
			{
				sensorManager.unregisterListener(this);
			}
			if (screenLock && wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}
			audioController.stopAudio();
			audioController.stopController();

			mainController.finishPage();
			mainController = null;
		}
	}
	
	public static void noOp() {}
	
	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    	if (mainController != null)
    	{
    		// Events are dropped while no controller is attached.
    		mainController.keyController.postSensor(event);
    	}
    }
    
    /*
     * Keep the screen on
     */
	final void acquireWakeLock()
	{
		// Acquires at most once: a held lock is kept until shutdown clears it.
		// SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed, and ON_AFTER_RELEASE keeps it on a
		// short while after release.
		if (wakeLock == null)
		{
			if (powerManager == null)
			{
				powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			}
			if (powerManager != null)
			{
				wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | 
													PowerManager.ON_AFTER_RELEASE, "RemoteHelper");
				wakeLock.acquire();
			}
		}
	}
}
