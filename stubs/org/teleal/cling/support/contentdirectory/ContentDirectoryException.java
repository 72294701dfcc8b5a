/* Stand-in for Cling's ContentDirectoryException: jUPnP's under the Cling name. */
package org.teleal.cling.support.contentdirectory;

public class ContentDirectoryException extends org.jupnp.support.contentdirectory.ContentDirectoryException {

	public ContentDirectoryException(ContentDirectoryErrorCode errorCode, String description) {
		super(org.jupnp.support.contentdirectory.ContentDirectoryErrorCode.valueOf(errorCode.name()), description);
	}
}
