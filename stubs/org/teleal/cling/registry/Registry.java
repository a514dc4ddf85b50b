/*
 * Stand-in for Cling 1.x (org.teleal.cling), which no registry serves: only what the app's Upnp
 * classes call. The devices found so far; every change is told to the listeners.
 */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

public class Registry {

	private final List<Device> devices = new CopyOnWriteArrayList<Device>();
	private final List<DefaultRegistryListener> listeners =
			new CopyOnWriteArrayList<DefaultRegistryListener>();

	public Collection<Device> getDevices() {
		return new ArrayList<Device>(devices);
	}

	public void addListener(DefaultRegistryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DefaultRegistryListener listener) {
		listeners.remove(listener);
	}

	public void addDevice(RemoteDevice device) {
		if (!devices.contains(device)) {
			devices.add(device);
			for (DefaultRegistryListener listener : listeners) {
				listener.remoteDeviceAdded(this, device);
			}
		}
	}

	public void removeAllRemoteDevices() {
		for (Device device : devices) {
			if (device instanceof RemoteDevice) {
				devices.remove(device);
				for (DefaultRegistryListener listener : listeners) {
					listener.remoteDeviceRemoved(this, (RemoteDevice) device);
				}
			}
		}
	}
}
