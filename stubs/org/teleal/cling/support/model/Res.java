/* Stand-in for Cling's Res: jUPnP's DIDL resource under the Cling name. */
package org.teleal.cling.support.model;

import org.teleal.common.util.MimeType;

public class Res extends org.jupnp.support.model.Res {

	public Res(MimeType mimeType, Long size, String value) {
		super(mimeType, size, value);
	}
}
