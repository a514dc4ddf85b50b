/*
 * Stand-in for Cling 1.x (org.teleal.cling), which no registry serves: only what the app's Upnp
 * classes call. A device found on the network.
 */
package org.teleal.cling.model.meta;

public class RemoteDevice extends Device {

	public RemoteDevice(String udn, String descriptorURL, String manufacturer, String model) {
		super(udn, descriptorURL, manufacturer, model);
	}
}
