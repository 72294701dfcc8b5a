/*
 * Keeps bitmaps in a public list of key and bitmap entries searched linearly. putBitmap adds a
 * bitmap only when no entry with the same key holds a non-null bitmap, getBitmap returns the
 * bitmap of the first entry with a matching key, and recycleAll recycles every live bitmap and
 * empties the list.
 */
package com.lanvitia.device;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Bitmap缓存类
 *
 *
 */
final public class BitmapCache {
	
	/**
	 * 缓存项
	 *
	 *
	 */
	public final class CacheEntry {
		/** 位图 */
		public Bitmap bitmap = null;
		/** 缓存KEY值 */
		public String key = null;
		
		CacheEntry() {
			bitmap = null;
			key = null;
		}
	}
	
	public ArrayList<CacheEntry> entries = new ArrayList<BitmapCache.CacheEntry>();
	
	public BitmapCache() {
		entries = new ArrayList<CacheEntry>();
	}
	
	/**
	 * 将位图数据放入缓存
	 * 
	 * @param bmp
	 *            位图(Bitmap)
	 * @param key
	 *            缓存KEY值
	 * @return 结果true表示成功，false表示失败
	 */
	public final boolean putBitmap(Bitmap bmp, String key) {
		boolean bRet = false; // 返回值
		if (bmp != null && key != null) {
			// Entries with a matching key but a null bitmap are skipped, so a new entry is
			// appended after them instead of refilling them.
			for (int i = 0; i < entries.size(); ++i) {
				if (key.equals(entries.get(i).key)) {
					if (entries.get(i).bitmap == null) {
						continue;
					}
					// 已存在
					return bRet;
				}
			}
			// 不存在
			CacheEntry ce = new CacheEntry();
			ce.bitmap = bmp;
			ce.key = key;

			entries.add(ce);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 从缓存中根据 KEY值获取一张位图
	 * 
	 * @param key
	 *            缓存KEY值
	 * @return 位图 Bitmap 数据获取失败则返回null
	 */
	public final Bitmap getBitmap(String key) {
		if (key != null) {
			for (int i = 0; i < entries.size(); ++i) {
				if (key.equals(entries.get(i).key)) {
					// 找到
					return entries.get(i).bitmap;
				}
			}
		}
		return null;
	}
	
	public final void recycleAll() {
		for (int i = 0; i < entries.size(); ++i) {
			// Bitmaps already recycled are left alone, since recycling twice is pointless; every
			// entry is dropped afterwards regardless.
			if (entries.get(i).bitmap != null && !entries.get(i).bitmap.isRecycled()) {
				entries.get(i).bitmap.recycle();
				entries.get(i).bitmap = null;
			}
		}
		entries.clear();
	}
}
