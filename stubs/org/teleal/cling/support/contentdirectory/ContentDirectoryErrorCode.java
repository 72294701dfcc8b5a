/* Stand-in for Cling's ContentDirectoryErrorCode: jUPnP's codes under the Cling name. */
package org.teleal.cling.support.contentdirectory;

public enum ContentDirectoryErrorCode {
	NO_SUCH_OBJECT, UNSUPPORTED_SORT_CRITERIA, CANNOT_PROCESS
}
