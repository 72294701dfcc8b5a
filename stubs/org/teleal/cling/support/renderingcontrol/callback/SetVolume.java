/* Stand-in for Cling's SetVolume callback: jUPnP's SetVolume, reporting through Cling types. */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

/**
 * Extends jUPnP's SetVolume; jUPnP's failure reaches the Cling-typed failure through new wrappers.
 */
public abstract class SetVolume extends org.jupnp.support.renderingcontrol.callback.SetVolume {

	public SetVolume(Service service, long newVolume) {
		super(service.service, newVolume);
	}

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), new UpnpResponse(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
