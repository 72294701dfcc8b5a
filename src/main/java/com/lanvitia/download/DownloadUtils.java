/*
 * Holds shared download settings, a loose URL check run before each HTTP request, and a chmod
 * helper.
 */
package com.lanvitia.download;

import java.io.IOException;

public final class DownloadUtils {
    
	public static String tempDownloadName = "temp_download.apk";
	public static String upgradeUrl = "http://downloads.vendor.example/files/apks/app/upgrade.xml";
	
	private static boolean enabled = false;
	private static boolean ready = false;
	
    public static boolean isValidUrl(String url) {
        if (url == null || url.length() < 10 || !url.contains("http://")
                || url.contains("{") || url.contains("}")) {
            return false;
        } else {
            return true;
        }
    }
	
    /**
     * Runs chmod as a child process and waits; failures are only printed.
     */
    public static void setFilePermissions(String permission, String path) {
    	try {
			String[] cmd = { "chmod", permission, path };
			java.lang.Runtime.getRuntime().exec(cmd).waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
    }
}
