/*
 * Stand-in for Cling 1.x (org.teleal.cling), which no registry serves: only what the app's Upnp
 * classes call. A root device, known by its UDN and the URL of its description.
 */
package org.teleal.cling.model.meta;

public abstract class Device {

	private final String udn;
	private final String descriptorURL;
	private final String displayString;

	protected Device(String udn, String descriptorURL, String manufacturer, String model) {
		this.udn = udn;
		this.descriptorURL = descriptorURL;
		this.displayString = manufacturer + " " + model;
	}

	public Device getRoot() {
		return this;
	}

	public String getDisplayString() {
		return displayString;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && udn.equals(((Device) o).udn);
	}

	@Override
	public int hashCode() {
		return udn.hashCode();
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") UDN: " + udn + ", Descriptor: " + descriptorURL
				+ ", Root: true";
	}
}
