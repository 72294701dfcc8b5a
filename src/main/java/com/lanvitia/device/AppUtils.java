/*
 * Process-wide static helpers and shared state: URL checks and query building, file-size text,
 * Wi-Fi detection, byte copying and big-endian int packing, separator-joined string pairs, and a
 * port probe. Mutable static fields hold the bound device, a major key, the local web-server
 * address and an app-list XML string, each with a setter and getter. getFeedbackUrl and
 * getVisitorLogsUrl append the major key when it is set. initHttpServer reads the server address,
 * so setServerAddress must run before it. Bitmap options and an empty rectangle are created lazily
 * on first request and then shared by every caller.
 */
package com.lanvitia.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanvitia.httpserver.HttpServer;

import java.net.ServerSocket;
import java.text.DecimalFormat;

import org.teleal.cling.model.meta.Device;

public final class AppUtils {

	public static String downloadFileName = "temp_download.apk";

	public static String upgradeCheckUrl = "http://v2.service.example:8080/uvs/software/upgrade_check?pkg=com.example.itvhelper";
	public static String feedbackUrl = "http://applet.service.example/itvhelper?action-type=feedback";
	public static String visitorLogsUrl = "http://applet.service.example/itvhelper?action-type=vistor-logs";
	private static boolean initialized = false;
	private static boolean debugMode = false;
	private static boolean videoRescanned = false;

	private static boolean musicRescanned = false;
	private static boolean imageRescanned = false;
	private static Device device = null;
	private static String majorKey = null;
	private static String serverAddress = null;
	private static HttpServer httpServer = null;

	static BitmapFactory.Options bitmapOptions = null;
	static Rect emptyRect = null;

	private static String appListXml = null;

	/**
	 * Used both to join and to split string pairs; splitting uses only the first occurrence, so a
	 * first part that itself contains this text would be cut at that point.
	 */
	private static String separator = "#$#$#$#";

	/**
	 * 检查给定的url是否可用.
	 */
	public static boolean isValidUrl(String url) {
		if (url == null) {
			return false;
		}
		if (url.length() < 10 || url.indexOf("http://") < 0 || url.indexOf("{") >= 0 || url.indexOf("}") >= 0) {
			return false;
		}
		return true;
	}

	/**
	 * A null or empty url gives null, and the url is left unchanged when "name=" already appears
	 * anywhere in it. Otherwise the pair is appended after "&" if a "?" is present, else after
	 * "?". The value is added as given, without encoding; e.g. "a?x=1" with name k and value v
	 * gives "a?x=1&k=v".
	 */
	public static String appendQueryParam(String url, String name, String value) {
		String result = url;
		if (result == null) {
			result = null;
		} else {
			if (result.length() == 0) {
				result = null;
			} else if (result.indexOf(name + "=") < 0) {
				if (result.indexOf("?") >= 0) {
					result += "&" + name + "=" + value;
				} else {
					result += "?" + name + "=" + value;
				}
			}
		}
		return result;
	}

	public static void markInitialized() {
		initialized = true;
	}

	public static void setVideoRescanned(boolean rescanned) {
		videoRescanned = rescanned;
	}

	public static boolean isVideoRescanned() {
		return videoRescanned;
	}

	public static void setMusicRescanned(boolean rescanned) {
		musicRescanned = rescanned;
	}

	public static boolean isMusicRescanned() {
		return musicRescanned;
	}

	public static void setImageRescanned(boolean rescanned) {
		imageRescanned = rescanned;
	}

	public static boolean isImageRescanned() {
		return imageRescanned;
	}

	public static boolean isWifiConnected(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) (activity.getApplicationContext())
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			return false;
		}

		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info == null || !info.isAvailable()) {
			return false;
		}

		// True only when an active network exists, is available and is of Wi-Fi type; mobile,
		// Ethernet and other types give false.
		return (info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * 格式化文件大小.
	 */
	public static String formatFileSize(long size) {
		// Sizes below 1024 are shown as whole bytes, sizes below 1048576 in units of 1024, and
		// anything larger in units of 1048576, each with two decimals; e.g. 1536 gives "1.50K" and
		// 1048576 gives "1.00M". A negative size matches no branch and gives an empty string.
		String result = "";
		if (size >= 0 && size < 1024) {
			result = Long.toString(size) + "Byte";
		} else if (size >= 1024 && size < 1048576) {
			double ds = size / 1024.0;
			try {
				DecimalFormat df = new DecimalFormat("##0.00");
				result = df.format(ds) + "K";
			} catch (Exception exp) {
			}
		} else if (size >= 1048576) {
			double dm = size / 1048576.0;
			try {
				DecimalFormat df = new DecimalFormat("##0.00");
				result = df.format(dm) + "M";
			} catch (Exception exp) {
			}
		}
		return result;
	}

	/**
	 * 设置当前已绑定的设备.
	 */
	public static void setDevice(Device newDevice) {
		device = newDevice;
	}

	/**
	 * 获取当前已绑定的设备.
	 */
	public static Device getDevice() {
		return device;
	}

	public static void setMajorKey(String major) {
		majorKey = major;
	}

	/**
	 * 获取提意见的url.
	 */
	public static String getFeedbackUrl() {
		String url = feedbackUrl;

		// Without a major key the base url is returned as is. The base already holds a "?", so the
		// key is appended after "&".
		if (majorKey != null) {
			url = appendQueryParam(feedbackUrl, "majorKey", majorKey);
		}

		return url;
	}

	/**
	 * 获取访客日志的url.
	 */
	public static String getVisitorLogsUrl() {
		String url = visitorLogsUrl;

		if (majorKey != null) {
			url = appendQueryParam(visitorLogsUrl, "majorKey", majorKey);
		}

		return url;
	}

	/**
	 * 设置本设备运行中的web服务的地址.
	 */
	public static void setServerAddress(String addr) {
		serverAddress = addr;
	}

	/**
	 * 获取本设备运行中的web服务的地址.
	 */
	public static String getServerAddress() {
		return serverAddress;
	}

	/**
	 * 初始化web服务对象, 如果尚未初始化.
	 */
	public static void initHttpServer() {
		if (httpServer == null) {
			// The server is created once with the address current at this moment; later
			// setServerAddress calls do not change an existing server.
			httpServer = new HttpServer(serverAddress);
		}
	}

	/**
	 * 获取bitmap options. 如果未初始化, 会进行初始化.
	 */
	public static BitmapFactory.Options getBitmapOptions() {
		if (bitmapOptions == null) {
			bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		// This is reset on every call because the same instance is handed to all callers. Values
		// of 1 or less decode at full size.
		bitmapOptions.inSampleSize = 0;

		return bitmapOptions;
	}

	/**
	 * 返回一个无内容值的矩形块实例.
	 */
	public static Rect getEmptyRect() {
		if (emptyRect == null) {
			// The same mutable instance goes to every caller, so changing its fields affects all
			// of them.
			emptyRect = new Rect(-1, -1, -1, -1);
		}
		return emptyRect;
	}

	/**
	 * @param xml the app list's XML to keep
	 */
	public static void setAppListXml(String xml) {
		appListXml = xml;
	}

	/**
	 * @return the appListXml
	 */
	public static String getAppListXml() {
		return appListXml;
	}

	/**
	 * Copy bytes from source to target byte array starting at the specified position. If source array contains at
	 * least <tt>length</tt> bytes starting at <tt>srcPos</tt>, and target array can store at least <tt>length</tt>
	 * bytes starting <tt>destPos</tt>, <tt>length</tt> bytes will be copied. Returns 0 if copying fails.
	 * 
	 * @param src the source byte array
	 * @param srcPos from which position in source array to fetch the bytes
	 * @param dest the destination byte array
	 * @param destPos from which position in target array to store the bytes
	 * @param length how many bytes to copy
	 */
	public static int copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		int counter = 0;

		try {
			// A failure partway through (a null array or an out-of-range index) returns 0, even
			// though the bytes before the failing index were already written to dest.
			for (int i = 0; i < length; ++i) {
				dest[destPos + i] = src[srcPos + i];
				++counter;
			}
		} catch (Exception exp) {
			counter = 0;
		}

		return counter;
	}

	public static int bytesToInt(byte[] arr) {
		// Reads big-endian from indices 1 to 4, so arr needs at least five bytes and arr[0] is not
		// used; e.g. {9,0,0,1,2} gives 258.
		return (arr[4] & 0xff) + ((arr[3] & 0xff) << 8)
				+ ((arr[2] & 0xff) << 16) + ((arr[1] & 0xff) << 24);
	}

	public static void intToBytes(int x, byte[] arr) {
		// Writes x big-endian into indices 0 to 3, so arr needs at least four bytes; e.g. 258
		// gives {0,0,1,2}.
		arr[0] = (byte) (x >> 24);
		arr[1] = (byte) ((x >> 16) & 0xff);
		arr[2] = (byte) ((x >> 8) & 0xff);
		arr[3] = (byte) (x & 0xff);
	}

	/**
	 * 用分割线拼接两个字符串.
	 */
	public static String joinWithSeparator(String str1, String str2) {
		String result = null;

		// A null side is dropped with no separator added; e.g. ("a","b") gives "a#$#$#$#b" and
		// (null,"b") gives "b".
		if (str1 == null && str2 == null) {
			result = null;
		} else if (str1 == null) {
			result = str2;
		} else if (str2 == null) {
			result = str1;
		} else {
			result = str1 + separator + str2;
		}

		return result;
	}

	/**
	 * 从一个字符串到分割线之后的所有数据作为一个字符串返回.
	 */
	public static String afterSeparator(String str) {
		String result = null;

		if (str == null) {
			result = null;
		} else {
			int index = str.indexOf(separator);
			// With no separator the whole string is returned here, whereas beforeSeparator returns
			// null; e.g. "a#$#$#$#b" gives "b".
			if (index < 0 || index >= str.length()) {
				result = str;
			} else {
				result = str.substring(index + separator.length());
			}
		}

		return result;
	}

	/**
	 * 从一个字符串到分割线之前的所有数据作为一个字符串返回.
	 */
	public static String beforeSeparator(String str) {
		String result = null;

		if (str == null) {
			result = null;
		} else {
			int index = str.indexOf(separator);
			if (index < 0 || index >= str.length()) {
				result = null;
			} else {
				result = str.substring(0, index);
			}
		}

		return result;
	}

	/**
	 * 检查端口是否被占用.
	 */
	public static boolean isPortInUse(int port) {
		boolean flag = false;
		ServerSocket tempSocket;
		try {
			// The test is to open a listening socket on the port. Any failure, including lack of
			// permission, is reported as in use. On success the socket is closed again, so "free"
			// holds only at this instant.
			tempSocket = new ServerSocket(port);
		} catch (Exception e) {
			flag = true;
			Log.e("test", "isLoclePortUsing Exception =" + e.getMessage());
			return flag;
		}

		try {
			tempSocket.close();
		} catch (Exception e) {
			Log.e("test", "isLoclePortUsing Exception =" + e.getMessage());
		}

		return flag;
	}

}
