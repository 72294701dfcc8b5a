/* Stand-in for Cling's AVTransportVariable: the variables the app reads, built from jUPnP's. */
package org.teleal.cling.support.avtransport.lastchange;

import org.teleal.cling.support.lastchange.EventedValue;

public class AVTransportVariable {

	public static class TransportState extends EventedValue<org.teleal.cling.support.model.TransportState> {

		public TransportState(org.jupnp.support.avtransport.lastchange.AVTransportVariable.TransportState value) {
			super(value.getValue() == null ? null : org.teleal.cling.support.model.TransportState.valueOf(value.getValue().name()));
		}
	}
}
