/* Stand-in for Cling's DefaultRegistryListener: a jUPnP listener hands each event on as Cling types. */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener {

	final org.jupnp.registry.RegistryListener listener = new org.jupnp.registry.DefaultRegistryListener() {

		@Override
		public void remoteDeviceDiscoveryStarted(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
			DefaultRegistryListener.this.remoteDeviceDiscoveryStarted(new Registry(registry), new RemoteDevice(device));
		}

		@Override
		public void remoteDeviceDiscoveryFailed(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device, Exception ex) {
			DefaultRegistryListener.this.remoteDeviceDiscoveryFailed(new Registry(registry), new RemoteDevice(device), ex);
		}

		@Override
		public void remoteDeviceAdded(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
			DefaultRegistryListener.this.remoteDeviceAdded(new Registry(registry), new RemoteDevice(device));
		}

		@Override
		public void remoteDeviceRemoved(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
			DefaultRegistryListener.this.remoteDeviceRemoved(new Registry(registry), new RemoteDevice(device));
		}

		@Override
		public void localDeviceAdded(org.jupnp.registry.Registry registry, org.jupnp.model.meta.LocalDevice device) {
			DefaultRegistryListener.this.localDeviceAdded(new Registry(registry), new LocalDevice(device));
		}

		@Override
		public void localDeviceRemoved(org.jupnp.registry.Registry registry, org.jupnp.model.meta.LocalDevice device) {
			DefaultRegistryListener.this.localDeviceRemoved(new Registry(registry), new LocalDevice(device));
		}
	};

	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
	}

	/**
	 * Unlike Cling's listener, which passes added and removed devices on to deviceAdded and
	 * deviceRemoved, these methods do nothing unless overridden, and device updates and shutdown
	 * are not handed on.
	 */
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
	}

	public void localDeviceAdded(Registry registry, LocalDevice device) {
	}

	public void localDeviceRemoved(Registry registry, LocalDevice device) {
	}
}
