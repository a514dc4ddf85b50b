/*
 * Gathers identifiers for the running Android device: a Wi-Fi MAC address with dashes in place of
 * colons, a device id that is that same MAC, the board name, a fixed user agent, and the last
 * non-loopback IP address found on any interface. All values are filled in once by the
 * constructor. The id and MAC getters run the Wi-Fi lookup again when their value is missing.
 */
package com.weldebex.android.hzconvergence.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class HzDeviceInfo {

	private String _localIpAddress;
	private String _macAddress;
	private String _deviceId;
	private Context _context;

	public HzDeviceInfo(Context context_) {
		_context = context_;
		setMacAddress(context_);
		setDeviceId(context_);
		setLocalIpAddress();
	}

	private void setDeviceId(Context context_) {
		// The id is whatever getMacAddress returns, so it is null whenever the MAC is still the
		// all-zero value.
		_deviceId = getMacAddress();

	}

	public String getDeviceId() {
		if (_deviceId == null) {
			setDeviceId(_context);
		}
		return _deviceId;
	}

	public String getDeviceName() {
		return Build.BOARD;
	}

	public String getDeviceUserAgent() {
		return "Android-Phone";
	}

	/**
	 * Every address on every interface is visited and each non-loopback one overwrites the field,
	 * so the last one enumerated wins, whether IPv4 or IPv6. A SocketException leaves the field
	 * null.
	 */
	private void setLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			if (en != null) {
				for (; en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							_localIpAddress = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {

		}
	}

	public String getLocalIpAddress() {
		return _localIpAddress;
	}

	private void setMacAddress(Context context_) {
		WifiManager wifiMan = (WifiManager) context_
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddr = wifiInf.getMacAddress();

		// A null MAC is first set to the all-zero colon form, so after the dash replacement the
		// field is never null.
		if (macAddr == null)
			macAddr = "00:00:00:00:00:00";
		// ":" 대신 "-"로 바꾸는 코드
		macAddr = macAddr.replace(":", "-");
		_macAddress = macAddr;
	}

	public String getMacAddress() {
		// The lookup is retried only while the stored value is missing or all zero. An address
		// still all zero after the retry is returned as null.
		if (_macAddress == null || _macAddress.equals("00-00-00-00-00-00")) {
			setMacAddress(_context);
		}
		if (_macAddress.equals("00-00-00-00-00-00")) {
			_macAddress = null;
		}
		return _macAddress;
	}

}
