/*
 * Runs the UPnP stack as an Android service that DeviceListActivity binds, with a configuration
 * built on the WifiManager and nothing overridden.
 */
package com.lanvitia.itvhelper;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

public class HomeSharedUpnpService extends AndroidUpnpServiceImpl {

    @Override
    protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
        return new AndroidUpnpServiceConfiguration(wifiManager) {}
        ;
    }

}
