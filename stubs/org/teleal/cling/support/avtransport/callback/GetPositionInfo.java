/* Stand-in for Cling's GetPositionInfo callback: jUPnP's GetPositionInfo, reporting through Cling types. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.PositionInfo;

/**
 * Extends jUPnP's GetPositionInfo; each jUPnP failure or received call reaches the abstract
 * Cling-typed method through new wrappers.
 */
public abstract class GetPositionInfo extends org.jupnp.support.avtransport.callback.GetPositionInfo {

	public GetPositionInfo(Service service) {
		super(service.service);
	}

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), new UpnpResponse(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

	@Override
	public void received(org.jupnp.model.action.ActionInvocation<?> invocation, org.jupnp.support.model.PositionInfo positionInfo) {
		received(new ActionInvocation(invocation), new PositionInfo(positionInfo));
	}

	public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
