/*
 * Stand-in for Cling's UpnpServiceImpl: jUPnP's, started on construction as Cling's was, with a
 * switchable router, and a registry that looks again for a subscription after waiting for it
 * (jUPnP's gives up when the last pending SUBSCRIBE ends, so an initial NOTIFY that overtakes the
 * SUBSCRIBE reply would be refused).
 */
package org.teleal.cling;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryImpl;
import org.jupnp.transport.Router;
import org.teleal.cling.transport.SwitchableRouterImpl;

public class UpnpServiceImpl extends org.jupnp.UpnpServiceImpl {

	public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
		super(configuration);
		startup();
	}

	@Override
	protected Registry createRegistry(ProtocolFactory protocolFactory) {
		return new RegistryImpl(this) {
			@Override
			public RemoteGENASubscription getWaitRemoteSubscription(String subscriptionId) {
				RemoteGENASubscription subscription = super.getWaitRemoteSubscription(subscriptionId);
				return subscription != null ? subscription : getRemoteSubscription(subscriptionId);
			}
		};
	}

	@Override
	protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
		return new SwitchableRouterImpl(getConfiguration(), protocolFactory);
	}
}
