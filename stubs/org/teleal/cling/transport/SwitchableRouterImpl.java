/* Stand-in for Cling's SwitchableRouterImpl: jUPnP's router, switched without checked exceptions. */
package org.teleal.cling.transport;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

public class SwitchableRouterImpl extends RouterImpl implements SwitchableRouter {

	public SwitchableRouterImpl(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
		super(configuration, protocolFactory);
	}

	@Override
	public boolean enable() {
		try {
			return super.enable();
		} catch (RouterException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean disable() {
		try {
			return super.disable();
		} catch (RouterException e) {
			throw new IllegalStateException(e);
		}
	}
}
