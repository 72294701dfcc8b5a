/* Stand-in for Cling's BrowseFlag: jUPnP's values under the Cling name. */
package org.teleal.cling.support.model;

public enum BrowseFlag {
	METADATA, DIRECT_CHILDREN
}
