/* Stand-in for Cling's WriteStatus: jUPnP's values under the Cling name. */
package org.teleal.cling.support.model;

public enum WriteStatus {
	NOT_WRITABLE
}
