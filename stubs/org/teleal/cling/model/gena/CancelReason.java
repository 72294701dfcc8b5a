/* Stand-in for Cling's CancelReason: jUPnP's reasons under the Cling name. */
package org.teleal.cling.model.gena;

public enum CancelReason {
	RENEWAL_FAILED, DEVICE_WAS_REMOVED, UNSUBSCRIBE_FAILED, EXPIRED
}
