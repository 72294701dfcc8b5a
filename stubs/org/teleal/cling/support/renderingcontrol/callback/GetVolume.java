/* Stand-in for Cling's GetVolume callback: jUPnP's GetVolume, reporting through Cling types. */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

/**
 * Extends jUPnP's GetVolume; its failure and received calls reach the Cling-typed methods through
 * new wrappers.
 */
public abstract class GetVolume extends org.jupnp.support.renderingcontrol.callback.GetVolume {

	public GetVolume(Service service) {
		super(service.service);
	}

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), new UpnpResponse(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

	@Override
	public void received(org.jupnp.model.action.ActionInvocation<?> invocation, int currentVolume) {
		received(new ActionInvocation(invocation), currentVolume);
	}

	public abstract void received(ActionInvocation invocation, int currentVolume);
}
