/*
 * Stand-in for Cling 1.x (org.teleal.cling), which no registry serves: only what the app's Upnp
 * classes call. Holds the address the search goes to: the system property upnp.search.address
 * (host:port), by default the SSDP multicast group.
 */
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import java.net.InetSocketAddress;

public class AndroidUpnpServiceConfiguration {

	public static final String SEARCH_ADDRESS = "upnp.search.address";

	public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
	}

	public InetSocketAddress getSearchAddress() {
		String address = System.getProperty(SEARCH_ADDRESS, "239.255.255.250:1900");
		int colon = address.lastIndexOf(':');
		return new InetSocketAddress(address.substring(0, colon),
				Integer.parseInt(address.substring(colon + 1)));
	}
}
