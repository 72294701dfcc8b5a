/* Stand-in for Cling's Seek callback: jUPnP's Seek, reporting through Cling types. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

/**
 * Extends jUPnP's Seek; jUPnP's failure reaches the Cling-typed failure through new wrappers.
 */
public abstract class Seek extends org.jupnp.support.avtransport.callback.Seek {

	public Seek(Service service, String relativeTimeTarget) {
		super(service.service, relativeTimeTarget);
	}

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), new UpnpResponse(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
