/*
 * Keeps icons as files in one directory, each named by its key, writing them from a stream and
 * decoding them back into bitmaps.
 */
package com.lanvitia.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图标缓存类: 每个图标以其KEY值为文件名存放在缓存目录中
 */
public final class IconCache {
	/** 缓存目录 */
	private File dir = null;

	/**
	 * mkdirs also creates any missing parents; if it fails, later puts fail and return false.
	 */
	public IconCache(String dir) {
		this.dir = new File(dir);
		this.dir.mkdirs();
	}

	/**
	 * 将图标数据存入缓存, 同一KEY值的旧图标被替换
	 */
	public boolean putIcon(String key, InputStream is) {
		try {
			OutputStream os = new FileOutputStream(new File(dir, key));
			try {
				byte[] buf = new byte[8192];
				int len;
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
			} finally {
				os.close();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 从缓存取得图标, 不存在时返回null
	 */
	public Bitmap getIcon(String key) {
		File file = new File(dir, key);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
