/* Stand-in for Cling's Action: a thin view of a jUPnP action. */
package org.teleal.cling.model.meta;

public class Action {

	public final org.jupnp.model.meta.Action<?> action;

	public Action(org.jupnp.model.meta.Action<?> action) {
		this.action = action;
	}

	public String getName() {
		return action.getName();
	}
}
