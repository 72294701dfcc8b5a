/*
 * Supplies the local address by delegating to NetUtils with the WifiManager given at construction,
 * so it returns null whenever no interface address matches the Wi-Fi IP.
 */
package com.lanvitia.device;

import android.net.wifi.WifiManager;

import java.net.InetAddress;

final public class WifiAddressProvider implements AddressProvider
{
    protected final WifiManager  wifiManager;

    public WifiAddressProvider(WifiManager wifiManager)
    {
        this.wifiManager = wifiManager;
    }

    @Override
    public final InetAddress getLocalAddress()
    {
        return NetUtils.getLocalInetAddress(this.wifiManager);
    }
}
