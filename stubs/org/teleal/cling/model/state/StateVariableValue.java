/* Stand-in for Cling's StateVariableValue: a thin view of jUPnP's; toString gives the value's string. */
package org.teleal.cling.model.state;

public class StateVariableValue {

	public final org.jupnp.model.state.StateVariableValue<?> value;

	public StateVariableValue(org.jupnp.model.state.StateVariableValue<?> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
