/* Stand-in for Cling's GENASubscription: a thin view of jUPnP's. */
package org.teleal.cling.model.gena;

import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;

public class GENASubscription {

	public final org.jupnp.model.gena.GENASubscription<?> subscription;

	public GENASubscription(org.jupnp.model.gena.GENASubscription<?> subscription) {
		this.subscription = subscription;
	}

	public String getSubscriptionId() {
		return subscription.getSubscriptionId();
	}

	public Service getService() {
		return new Service(subscription.getService());
	}

	/**
	 * Each call gives a new map, unlike Cling, which returns the subscription's own map.
	 */
	public Map<String, StateVariableValue> getCurrentValues() {
		Map<String, StateVariableValue> values = new HashMap<String, StateVariableValue>();
		for (Map.Entry<String, ? extends org.jupnp.model.state.StateVariableValue<?>> entry : subscription.getCurrentValues().entrySet()) {
			values.put(entry.getKey(), new StateVariableValue(entry.getValue()));
		}
		return values;
	}
}
