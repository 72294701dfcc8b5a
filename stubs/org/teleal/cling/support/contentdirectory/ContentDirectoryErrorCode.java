/* Stand-in for Cling's ContentDirectoryErrorCode: jUPnP's codes under the Cling name. */
package org.teleal.cling.support.contentdirectory;

public enum ContentDirectoryErrorCode {
	CANNOT_PROCESS
}
