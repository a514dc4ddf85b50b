/*
 * Stand-in for Cling 1.x (org.teleal.cling), which no registry serves: only what the app's Upnp
 * classes call. The bound UPnP service as its clients see it.
 */
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
