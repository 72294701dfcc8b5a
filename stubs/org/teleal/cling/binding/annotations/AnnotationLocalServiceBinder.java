/*
 * Stand-in for Cling's AnnotationLocalServiceBinder: jUPnP's, without the event rate limit on state
 * variables (jUPnP drops, rather than delays, a LastChange inside its 200 ms window).
 */
package org.teleal.cling.binding.annotations;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jupnp.binding.LocalServiceBindingException;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableEventDetails;
import org.jupnp.model.state.StateVariableAccessor;

public class AnnotationLocalServiceBinder extends org.jupnp.binding.annotations.AnnotationLocalServiceBinder {

	@Override
	@SuppressWarnings("rawtypes")
	protected Map<StateVariable, StateVariableAccessor> readStateVariables(java.lang.Class<?> clazz, Set<java.lang.Class> stringConvertibleTypes)
			throws LocalServiceBindingException {
		Map<StateVariable, StateVariableAccessor> variables = new LinkedHashMap<StateVariable, StateVariableAccessor>();
		for (Map.Entry<StateVariable, StateVariableAccessor> entry : super.readStateVariables(clazz, stringConvertibleTypes).entrySet()) {
			StateVariable variable = entry.getKey();
			StateVariableEventDetails events = variable.getEventDetails();
			// A maximum event rate of 0 turns rate limiting off; sending events and the minimum
			// delta keep their annotated values.
			variables.put(new StateVariable(variable.getName(), variable.getTypeDetails(),
					new StateVariableEventDetails(events.isSendEvents(), 0, events.getEventMinimumDelta())), entry.getValue());
		}
		return variables;
	}
}
