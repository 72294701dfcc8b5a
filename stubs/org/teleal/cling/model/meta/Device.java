/* Stand-in for Cling's Device (org.teleal.cling, served by no registry): a thin view of a jUPnP device; equality follows the wrapped device. */
package org.teleal.cling.model.meta;

import org.jupnp.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceId;

/**
 * Wraps a jUPnP device and forwards each call to it, unlike Cling's Device, which holds its own
 * identity, details and services; getDetails and findService build new wrappers on each call.
 */
public abstract class Device<DI extends org.jupnp.model.meta.DeviceIdentity, D extends Device, S extends Service> {

	public final org.jupnp.model.meta.Device<?, ?, ?> device;

	protected Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
		this.device = device;
	}

	public static Device<?, ?, ?> valueOf(org.jupnp.model.meta.Device<?, ?, ?> device) {
		if (device instanceof org.jupnp.model.meta.RemoteDevice) {
			return new RemoteDevice((org.jupnp.model.meta.RemoteDevice) device);
		}
		return new LocalDevice((org.jupnp.model.meta.LocalDevice) device);
	}

	@SuppressWarnings("unchecked")
	public DI getIdentity() {
		return (DI) device.getIdentity();
	}

	public DeviceType getType() {
		return device.getType();
	}

	public DeviceDetails getDetails() {
		return device.getDetails() == null ? null : new DeviceDetails(device.getDetails(), device.getDetails().getBaseURL());
	}

	public String getDisplayString() {
		return device.getDisplayString();
	}

	public Service findService(ServiceId serviceId) {
		org.jupnp.model.meta.Service<?, ?> service = device.findService(serviceId);
		return service == null ? null : new Service(service);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && device.equals(((Device<?, ?, ?>) o).device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

	@Override
	public String toString() {
		return device.toString();
	}
}
