/* Stand-in for Cling's UpnpResponse: a thin view of jUPnP's (which may be null: no response came). */
package org.teleal.cling.model.message;

public class UpnpResponse {

	public final org.jupnp.model.message.UpnpResponse response;

	public UpnpResponse(org.jupnp.model.message.UpnpResponse response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return String.valueOf(response);
	}
}
