/*
 * Holds the id, custom id, name and color of one device as four strings that are set only by the
 * constructor and read back through getters.
 */
package com.weldebex.android.hzconvergence.device;

public class HzDeviceInformation {
	
	private String _deviceId;
	private String _deviceCustomId;
	private String _deviceName;
	private String _deviceColor;
	
	public HzDeviceInformation(String deviceId_, String deviceCustomId_,
			String deviceName_, String deviceColor_) {
		_deviceId = deviceId_;
		_deviceCustomId = deviceCustomId_;
		_deviceName = deviceName_;
		_deviceColor = deviceColor_;
	}
	
	public String getDeviceId() {
		return _deviceId;
	}
	
	public String getDeviceCustomId() {
		return _deviceCustomId;
	}
	
	public String getDeviceName() {
		return _deviceName;
	}
	
	public String getDeviceColor() {
		return _deviceColor;
	}
}
