/*
 * Wraps a Cling UPnP Device for display and identity: static helpers take a friendly name or
 * base-URL host from any device, and instances compare, hash and print by the wrapped device
 * alone.
 */
package com.lanvitia.upnp;

import org.teleal.cling.model.meta.Device;

public final class DeviceWrapper {
	Device device;
	public static String getFriendlyName(Device device) {
		if (device == null) {
			return null;
		}
		// Both the details and the name may be absent, so each is checked before the display
		// string is used as the fallback.
		if (device.getDetails() != null && device.getDetails().getFriendlyName() != null) {
			return device.getDetails().getFriendlyName();
		}
		return device.getDisplayString();
	}

	public static String getHost(Device device) {
		if (device == null) {
			return null;
		}
		// Only the host part of the base URL is returned, so the port and path are dropped; a
		// device without details or a base URL gives null.
		if (device.getDetails() != null && device.getDetails().getBaseURL() != null) {
			return device.getDetails().getBaseURL().getHost();
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DeviceWrapper that = (DeviceWrapper) o;

		return device.equals(that.device);

	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

	@Override
	public String toString() {
		if (device.getDetails() != null && device.getDetails().getFriendlyName() != null)
			return device.getDetails().getFriendlyName();
		return device.getDisplayString();
	}
}
