/* Stand-in for Cling's AbstractContentDirectoryService: jUPnP's service, handing Browse on with Cling's types. */
package org.teleal.cling.support.contentdirectory;

import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.SortCriterion;

public abstract class AbstractContentDirectoryService extends org.jupnp.support.contentdirectory.AbstractContentDirectoryService {

	/**
	 * A null orderby becomes an empty array; the flag and sort criteria are copied into Cling
	 * types for the abstract browse.
	 */
	@Override
	public org.jupnp.support.model.BrowseResult browse(String objectID, org.jupnp.support.model.BrowseFlag browseFlag, String filter, long firstResult,
			long maxResults, org.jupnp.support.model.SortCriterion[] orderby) throws org.jupnp.support.contentdirectory.ContentDirectoryException {
		SortCriterion[] criteria = new SortCriterion[orderby == null ? 0 : orderby.length];
		for (int i = 0; i < criteria.length; i++) {
			criteria[i] = new SortCriterion(orderby[i].isAscending(), orderby[i].getPropertyName());
		}
		return browse(objectID, BrowseFlag.valueOf(browseFlag.name()), filter, firstResult, maxResults, criteria);
	}

	public abstract BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderBy)
			throws ContentDirectoryException;
}
