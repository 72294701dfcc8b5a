/* Stand-in for Cling's AVTransportLastChangeParser: jUPnP's, without the XSD validation whose schema its jar lacks. */
package org.teleal.cling.support.avtransport.lastchange;

import javax.xml.transform.Source;

public class AVTransportLastChangeParser extends org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser {

	@Override
	protected Source[] getSchemaSources() {
		return null;
	}
}
