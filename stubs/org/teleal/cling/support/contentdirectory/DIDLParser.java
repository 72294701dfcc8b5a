/* Stand-in for Cling's DIDLParser: jUPnP's, which writes the DIDL-Lite XML. */
package org.teleal.cling.support.contentdirectory;

public class DIDLParser extends org.jupnp.support.contentdirectory.DIDLParser {
}
