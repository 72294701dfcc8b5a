/*
 * Stores the device IP, name and UUID as strings in the private shared preferences file
 * "ihomeshared_param_db". With a null context no preferences are opened, so every save does
 * nothing and every get returns null. Values are written with commit, which writes them
 * synchronously before the save method returns.
 */
package com.lanvitia.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 设备配置信息
 * 
 * 
 */
public final class DevicePrefs {
	/** Perference引用 */
	SharedPreferences prefs = null;
	/** Context */
	Context context = null;

	/**
	 * 初始化Device Pref
	 * 
	 * @param context
	 *            上下文
	 */
	public DevicePrefs(Context context) {
		// 存储设备相关信息
		this.context = context;

		if (this.context != null) {
			// MODE_PRIVATE limits the preferences file to this app.
			this.prefs = context.getSharedPreferences("ihomeshared_param_db",
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * 保存设备IP
	 * 
	 * @param devIP
	 *            设备IP
	 */
	final public void saveDeviceIp(String devIP) {
		if (this.prefs != null) {
			Log.d("iHomeShared", "saveDeviceIP= " + devIP);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("device_ip", devIP);
			// commit blocks until the write finishes, so a getDeviceIp call made right after this
			// sees the new value.
			editor.commit();
		}
	}

	/**
	 * 获取设备IP
	 * 
	 * @return 设备IP
	 */
	final public String getDeviceIp() {
		if (prefs == null)
			return null;

		// Returns null both when nothing has been saved and when no preferences are open.
		return prefs.getString("device_ip", null);
	}

	/**
	 * 保存设备名称
	 * 
	 * @param devName
	 *            设备名称
	 */
	final public void saveDeviceName(String devName) {
		if (prefs != null) {
			Log.d("iHomeShared", "saveDeviceName= " + devName);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("device_name", devName);
			editor.commit();
		}
	}

	/**
	 * 获取设备名称
	 * 
	 * @return 设备名称
	 */
	final public String getDeviceName() {
		if (prefs == null)
			return null;

		return prefs.getString("device_name", null);
	}
	
	/**
	 * 保存设备UUID
	 * 
	 * @param strUUID
	 *            设备UUID
	 */
	final public void saveDeviceUuid(String strUUID) {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("device_uuid", strUUID);
			editor.commit();
		}
	}

	/**
	 * 获取设备UUID
	 * 
	 * @return 设备UUID
	 */
	final public String getDeviceUuid() {
		if (prefs != null) {
			return prefs.getString("device_uuid", null);
		}
		return null;
	}
}
