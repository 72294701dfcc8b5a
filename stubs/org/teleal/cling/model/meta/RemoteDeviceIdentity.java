/* Stand-in for Cling's RemoteDeviceIdentity: a copy of jUPnP's that the registry takes back. */
package org.teleal.cling.model.meta;

public class RemoteDeviceIdentity extends org.jupnp.model.meta.RemoteDeviceIdentity {

	public RemoteDeviceIdentity(org.jupnp.model.meta.RemoteDeviceIdentity identity) {
		super(identity.getUdn(), identity);
	}
}
