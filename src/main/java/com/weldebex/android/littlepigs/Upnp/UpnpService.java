/*
 * Runs the Cling Android UPnP service with a configuration built from the given WifiManager and
 * left unchanged. UpnpListView binds to this service.
 */
package com.weldebex.android.littlepigs.Upnp;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

/**
 * Defines the Android/UPnP service configuration.
 */
public class UpnpService extends AndroidUpnpServiceImpl {

	@Override
	protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager 
			wifiManager) {

		return new AndroidUpnpServiceConfiguration(wifiManager) {


		};
	}

}
