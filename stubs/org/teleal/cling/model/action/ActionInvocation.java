/* Stand-in for Cling's ActionInvocation: a thin view of jUPnP's. */
package org.teleal.cling.model.action;

import org.teleal.cling.model.meta.Action;

public class ActionInvocation {

	public final org.jupnp.model.action.ActionInvocation<?> invocation;

	public ActionInvocation(org.jupnp.model.action.ActionInvocation<?> invocation) {
		this.invocation = invocation;
	}

	public Action getAction() {
		return new Action(invocation.getAction());
	}
}
