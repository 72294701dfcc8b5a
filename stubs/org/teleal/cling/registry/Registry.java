/* Stand-in for Cling's Registry: hands on to jUPnP's registry, showing its devices as Cling devices. */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;

import org.jupnp.model.types.UDN;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;

public class Registry {

	public final org.jupnp.registry.Registry registry;

	public Registry(org.jupnp.registry.Registry registry) {
		this.registry = registry;
	}

	/**
	 * Builds a new list of fresh wrappers on each call, rather than giving the registry's own
	 * devices as Cling does.
	 */
	public Collection<Device> getDevices() {
		Collection<Device> devices = new ArrayList<Device>();
		for (org.jupnp.model.meta.Device<?, ?, ?> device : registry.getDevices()) {
			devices.add(Device.valueOf(device));
		}
		return devices;
	}

	public void addListener(DefaultRegistryListener listener) {
		registry.addListener(listener.listener);
	}

	public void removeListener(DefaultRegistryListener listener) {
		registry.removeListener(listener.listener);
	}

	public void removeAllRemoteDevices() {
		registry.removeAllRemoteDevices();
	}

	public LocalDevice getLocalDevice(UDN udn, boolean rootOnly) {
		org.jupnp.model.meta.LocalDevice device = registry.getLocalDevice(udn, rootOnly);
		return device == null ? null : new LocalDevice(device);
	}

	public void addDevice(LocalDevice device) {
		registry.addDevice(device.getLocalDevice());
	}

	public boolean removeDevice(UDN udn) {
		return registry.removeDevice(udn);
	}

	public boolean update(RemoteDeviceIdentity identity) {
		return registry.update(identity);
	}
}
