/* Stand-in for Cling's DeviceDetails: jUPnP's details with the base URL the device is reached at. */
package org.teleal.cling.model.meta;

import java.net.URL;

public class DeviceDetails {

	protected final org.jupnp.model.meta.DeviceDetails details;
	protected final URL baseURL;

	public DeviceDetails(org.jupnp.model.meta.DeviceDetails details, URL baseURL) {
		this.details = details;
		this.baseURL = baseURL;
	}

	public String getFriendlyName() {
		return details.getFriendlyName();
	}

	public URL getBaseURL() {
		return baseURL;
	}
}
