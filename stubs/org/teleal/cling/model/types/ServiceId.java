/* Stand-in for Cling's ServiceId: jUPnP's ServiceId under the Cling name. */
package org.teleal.cling.model.types;

public class ServiceId extends org.jupnp.model.types.ServiceId {

	public ServiceId(String namespace, String id) {
		super(namespace, id);
	}
}
