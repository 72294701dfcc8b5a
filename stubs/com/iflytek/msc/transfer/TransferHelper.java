// Stand-in for the speech SDK's (com.iflytek) cloud transfer, which no registry serves. Its cloud
// is the app's folder "cloud": upload stores the bytes under the file name, download reads back
// the file named by the session's "name" parameter, and search reads back the files whose names
// hold the keyword. Login is a sign-in service that can't be had: a plain stand-in.
package com.iflytek.msc.transfer;

import android.content.Context;

import com.iflytek.msc.log.DebugLog;
import com.iflytek.param.Params;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class TransferHelper {

	private static File cloud(Context context) {
		return context.getDir("cloud", Context.MODE_PRIVATE);
	}

	public static void login(Context context, String userName, String password, Params params) {
		DebugLog.log("login " + userName);
	}

	// Returns the stored file's name, or null when it could not be written.
	public static byte[] upload(Context context, String fileName, byte[] data, Params params) {
		try {
			Files.write(new File(cloud(context), fileName).toPath(), data);
			return fileName.getBytes("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	// Returns null when no file has the name.
	public static byte[] download(Context context, Params params) {
		try {
			return Files.readAllBytes(new File(cloud(context), params.getString("name", "")).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	// Returns the matching files one after another in name order, or null when none matches.
	public static byte[] search(Context context, Params params, String keyword) {
		String[] names = cloud(context).list();
		Arrays.sort(names);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean found = false;
		for (String name : names) {
			if (name.contains(keyword)) {
				try {
					out.write(Files.readAllBytes(new File(cloud(context), name).toPath()));
					found = true;
				} catch (IOException e) {
				}
			}
		}
		return found ? out.toByteArray() : null;
	}
}
