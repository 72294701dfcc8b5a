/*
 * Turns encoded image bytes into a Bitmap, returning null for null or empty input, for data
 * BitmapFactory cannot decode, and when decoding throws any Exception, so callers only need a null
 * check.
 */
package com.lanvitia.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 位图解码类
 * 
 * 
 */
final public class BitmapDecoder {

	private static Paint paint = null;
	private static Bitmap bmpTemp = null;
	private static BitmapFactory.Options factoryOptions = null;
	private static Rect rect = null;

	/**
	 * 将位图字节数组转换成位图
	 * 
	 * @param bytes
	 *            位图数据
	 * @return 位图
	 */
	public static Bitmap decodeBitmap(byte[] bytes) {

		if (bytes == null || bytes.length == 0) {
			return null;
		}

		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (java.lang.Exception e) {

		}

		return bmp;
	}
}
