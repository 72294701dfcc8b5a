/* Stand-in for Cling's (teleal common) MimeType: jUPnP's under the Cling name. */
package org.teleal.common.util;

public class MimeType extends org.jupnp.util.MimeType {

	public MimeType(String type, String subtype) {
		super(type, subtype);
	}

	public static MimeType valueOf(String mimeType) {
		org.jupnp.util.MimeType parsed = org.jupnp.util.MimeType.valueOf(mimeType);
		return new MimeType(parsed.getType(), parsed.getSubtype());
	}
}
