/*
 * Stand-in for Cling's UpnpServiceImpl: jUPnP's, started on construction as Cling's was, with a
 * switchable router, and a registry that looks again for a subscription after waiting for it
 * (jUPnP's gives up when the last pending SUBSCRIBE ends, so an initial NOTIFY that overtakes the
 * SUBSCRIBE reply would be refused).
 */
package org.teleal.cling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.ControlPointImpl;
import org.jupnp.controlpoint.SubscriptionCallback;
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

	/**
	 * Actions and subscriptions run one after another in call order (jUPnP's pool may swap
	 * SetAVTransportURI and Play, or send a SUBSCRIBE after them: a jUPnP renderer drops the changes
	 * between reading a new subscriber's first event and answering its SUBSCRIBE).
	 */
	@Override
	protected ControlPoint createControlPoint(ProtocolFactory protocolFactory, Registry registry) {
		ExecutorService actions = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "upnp-actions");
			thread.setDaemon(true);
			return thread;
		});
		return new ControlPointImpl(getConfiguration(), protocolFactory, registry) {
			@Override
			public Future execute(ActionCallback callback) {
				callback.setControlPoint(this);
				return actions.submit(callback);
			}

			@Override
			public void execute(SubscriptionCallback callback) {
				callback.setControlPoint(this);
				actions.submit(callback);
			}
		};
	}
}
