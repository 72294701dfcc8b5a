/* Stand-in for Cling's LocalDevice: a device this process hosts, handed on to jUPnP's LocalDevice. */
package org.teleal.cling.model.meta;

public class LocalDevice extends Device<org.jupnp.model.meta.DeviceIdentity, LocalDevice, Service> {

	public LocalDevice(org.jupnp.model.meta.LocalDevice device) {
		super(device);
	}

	public org.jupnp.model.meta.LocalDevice getLocalDevice() {
		return (org.jupnp.model.meta.LocalDevice) device;
	}
}
