/* Stand-in for Cling's Stop callback: jUPnP's Stop, reporting through Cling types. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

/**
 * Extends jUPnP's Stop; jUPnP's failure reaches the Cling-typed failure through wrappers.
 */
public abstract class Stop extends org.jupnp.support.avtransport.callback.Stop {

	public Stop(Service service) {
		super(service.service);
	}

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), new UpnpResponse(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
