/* Stand-in for Cling's BrowseResult: jUPnP's under the Cling name. */
package org.teleal.cling.support.model;

public class BrowseResult extends org.jupnp.support.model.BrowseResult {

	public BrowseResult(String result, long count, long totalMatches) {
		super(result, count, totalMatches);
	}
}
