/*
 * Network helpers. A static check marks emulator builds by product name. getLocalInetAddress finds
 * the interface address that matches the IP reported by the current Wi-Fi connection.
 */
package com.lanvitia.device;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 网络操作类
 *
 *
 */
public final class NetUtils {
	/** 是否模拟器 */
    public static final boolean isEmulator;
    
    static{
    	boolean emulator = false;
    	try {
			// Build is loaded by reflection through the context class loader, and any failure
			// leaves isEmulator false.
			Class<?> buildClass = Thread.currentThread().getContextClassLoader().loadClass("android.os.Build");
			Object productObj = buildClass.getField("PRODUCT").get(null);
			String productName = (String)productObj;

			if ("google_sdk".equals(productName) || "sdk".equals(productName)) {
				emulator = true;
			} else {
				emulator = false;
			}
    	}
    	catch (Exception e)
    	{
    	}
    	isEmulator = emulator;
    }

    /**
     * 获取本地地址
     * 
     * @param wifiManager
     *            Wi-Fi管理类
     * @return 本地地址
     */
    public static InetAddress getLocalInetAddress(WifiManager wifiManager) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();

            boolean found = false;
            InetAddress result = null;

            int searchAddress = Integer.reverseBytes(ip);

            while (interfaces.hasMoreElements() && !found) {
                NetworkInterface net = interfaces.nextElement();

                Enumeration<InetAddress> addresses = net.getInetAddresses();

                while (addresses.hasMoreElements() && !found) {
                    InetAddress address = addresses.nextElement();

                    // 取地址前4个字节按大端序组成整数，不足4字节记为-1
                    byte[] bytes = address.getAddress();
                    int foundAddress;
                    if (bytes != null && bytes.length >= 4) {
                        foundAddress = ((bytes[0] & 0xff) << 24)
                                + ((bytes[1] & 0xff) << 16)
                                + ((bytes[2] & 0xff) << 8)
                                + (bytes[3] & 0xff);
                    } else {
                        foundAddress = -1;
                    }

                    // The value without reversal is compared as well, so a match is found
                    // whichever byte order the reported value uses.
                    if ((foundAddress == searchAddress)
                            || (foundAddress == ip)) {
                        result = address;
                        found = true;
                    }
                }
            }

            // Null when no interface address matches, and null on SocketException.
            return result;
        } catch (SocketException ex) {
            return null;
        }
    }
}
