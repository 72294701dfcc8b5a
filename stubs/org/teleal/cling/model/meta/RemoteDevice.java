/* Stand-in for Cling's RemoteDevice: a device found on the network, handed on to jUPnP's. */
package org.teleal.cling.model.meta;

public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, Service> {

	public RemoteDevice(org.jupnp.model.meta.RemoteDevice device) {
		super(device);
	}

	@Override
	public RemoteDeviceIdentity getIdentity() {
		return new RemoteDeviceIdentity(((org.jupnp.model.meta.RemoteDevice) device).getIdentity());
	}

	/**
	 * jUPnP writes no URLBase into descriptors, so the base URL of a device that has none is the
	 * URL its descriptor came from, as jUPnP resolves the device's relative URLs.
	 */
	@Override
	public DeviceDetails getDetails() {
		org.jupnp.model.meta.DeviceDetails details = device.getDetails();
		if (details == null) {
			return null;
		}
		return new DeviceDetails(details, details.getBaseURL() != null ? details.getBaseURL() : getIdentity().getDescriptorURL());
	}
}
