/* Stand-in for Cling's Service: a thin view of a jUPnP service; equality follows the wrapped service. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceId;

/**
 * Wraps a jUPnP service; unlike Cling's, getServiceId and getAction build a new object on each
 * call.
 */
public class Service {

	public final org.jupnp.model.meta.Service<?, ?> service;

	public Service(org.jupnp.model.meta.Service<?, ?> service) {
		this.service = service;
	}

	public ServiceId getServiceId() {
		return new ServiceId(service.getServiceId().getNamespace(), service.getServiceId().getId());
	}

	public Action getAction(String name) {
		org.jupnp.model.meta.Action<?> action = service.getAction(name);
		return action == null ? null : new Action(action);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Service && service.equals(((Service) o).service);
	}

	@Override
	public int hashCode() {
		return service.hashCode();
	}

	@Override
	public String toString() {
		return service.toString();
	}
}
