/*
 * Stand-in for Cling 1.x (org.teleal.cling), which no registry serves: only what the app's Upnp
 * classes call. The Android service: it keeps the registry and the control point, searches once
 * when it is created, and its binder is the AndroidUpnpService.
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

	protected Registry registry;
	protected ControlPoint controlPoint;
	protected final IBinder binder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidUpnpServiceConfiguration configuration =
				createConfiguration((WifiManager) getSystemService(Context.WIFI_SERVICE));
		registry = new Registry();
		controlPoint = new ControlPoint(configuration, registry);
		controlPoint.search();
	}

	protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
		return new AndroidUpnpServiceConfiguration(wifiManager);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	protected class LocalBinder extends Binder implements AndroidUpnpService {

		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
