/* Stand-in for Cling's SortCriterion: jUPnP's under the Cling name. */
package org.teleal.cling.support.model;

public class SortCriterion extends org.jupnp.support.model.SortCriterion {

	public SortCriterion(boolean ascending, String propertyName) {
		super(ascending, propertyName);
	}
}
