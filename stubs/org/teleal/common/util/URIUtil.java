/* Stand-in for Cling's (teleal common) URIUtil: hands on to jUPnP's. */
package org.teleal.common.util;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;

public class URIUtil {

	public static URL createAbsoluteURL(InetAddress address, int localStreamPort, URI relativeOrNot) {
		return org.jupnp.util.URIUtil.createAbsoluteURL(address, localStreamPort, relativeOrNot);
	}
}
