/*
 * Stand-in for Cling 1.x (org.teleal.cling), which no registry serves: only what the app's Upnp
 * classes call. A device this phone would offer; the app only names the type.
 */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device {

	public LocalDevice(String udn, String descriptorURL, String manufacturer, String model) {
		super(udn, descriptorURL, manufacturer, model);
	}
}
