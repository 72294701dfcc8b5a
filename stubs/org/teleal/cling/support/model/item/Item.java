/* Stand-in for Cling's Item: a DIDL item, turned into jUPnP's by DIDLContent. */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;

public class Item extends DIDLObject {

	public Item(String id, String parentID, String title, String creator, DIDLObject.Class clazz) {
		super(id, parentID, title, creator, clazz);
	}
}
