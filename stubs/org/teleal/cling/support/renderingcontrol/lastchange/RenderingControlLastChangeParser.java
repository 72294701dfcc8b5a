/* Stand-in for Cling's RenderingControlLastChangeParser: jUPnP's, without the XSD validation whose schema its jar lacks. */
package org.teleal.cling.support.renderingcontrol.lastchange;

import javax.xml.transform.Source;

public class RenderingControlLastChangeParser extends org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser {

	@Override
	protected Source[] getSchemaSources() {
		return null;
	}
}
