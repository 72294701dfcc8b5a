/* Stand-in for Cling's SubscriptionCallback: jUPnP's callback handing each event on as Cling types. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;

public abstract class SubscriptionCallback extends org.jupnp.controlpoint.SubscriptionCallback {

	private boolean ending;

	protected SubscriptionCallback(Service service, int requestedDurationSeconds) {
		super(service.service, requestedDurationSeconds);
	}

	@Override
	protected void failed(org.jupnp.model.gena.GENASubscription subscription, org.jupnp.model.message.UpnpResponse responseStatus, Exception exception, String defaultMsg) {
		failed(new GENASubscription(subscription), new UpnpResponse(responseStatus), exception, defaultMsg);
	}

	@Override
	protected void established(org.jupnp.model.gena.GENASubscription subscription) {
		established(new GENASubscription(subscription));
	}

	@Override
	protected void ended(org.jupnp.model.gena.GENASubscription subscription, org.jupnp.model.gena.CancelReason reason, org.jupnp.model.message.UpnpResponse responseStatus) {
		ended(new GENASubscription(subscription), reason == null ? null : CancelReason.valueOf(reason.name()), new UpnpResponse(responseStatus));
	}

	/** Once ended, the callback hears no more events, though jUPnP unsubscribes in the background. */
	@Override
	public synchronized void end() {
		ending = true;
		super.end();
	}

	/**
	 * This method and end hold the same lock, so an event already being handed on finishes before
	 * end returns, and none is handed on after it.
	 */
	@Override
	protected synchronized void eventReceived(org.jupnp.model.gena.GENASubscription subscription) {
		if (!ending) {
			eventReceived(new GENASubscription(subscription));
		}
	}

	@Override
	protected void eventsMissed(org.jupnp.model.gena.GENASubscription subscription, int numberOfMissedEvents) {
		eventsMissed(new GENASubscription(subscription), numberOfMissedEvents);
	}

	protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg);

	protected abstract void established(GENASubscription subscription);

	protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

	protected abstract void eventReceived(GENASubscription subscription);

	protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);
}
