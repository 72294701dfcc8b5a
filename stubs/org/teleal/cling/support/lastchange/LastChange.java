/* Stand-in for Cling's LastChange: jUPnP parses the event; each Cling variable is built from jUPnP's of the same name. */
package org.teleal.cling.support.lastchange;

public class LastChange {

	protected final org.jupnp.support.lastchange.LastChange lastChange;

	public LastChange(org.jupnp.support.lastchange.LastChangeParser parser, String xml) throws Exception {
		this.lastChange = new org.jupnp.support.lastchange.LastChange(parser, xml);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <EV extends EventedValue<?>> EV getEventedValue(int instanceID, Class<EV> type) {
		try {
			Class jupnpType = Class.forName(type.getName().replace("org.teleal.cling.", "org.jupnp."));
			Object value = lastChange.getEventedValue(instanceID, jupnpType);
			return value == null ? null : type.getConstructor(jupnpType).newInstance(value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
