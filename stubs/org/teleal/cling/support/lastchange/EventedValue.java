/* Stand-in for Cling's EventedValue: one value read from a LastChange event. */
package org.teleal.cling.support.lastchange;

public abstract class EventedValue<V> {

	protected final V value;

	protected EventedValue(V value) {
		this.value = value;
	}

	public V getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
