/* Stand-in for Cling's Item: a DIDL item, turned into jUPnP's by DIDLContent. */
package org.teleal.cling.support.model.item;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.container.Container;

public class Item extends DIDLObject {

	protected String refID;

	public Item() {
	}

	public Item(String id, String parentID, String title, String creator, DIDLObject.Class clazz) {
		super(id, parentID, title, creator, clazz);
	}

	public Item(String id, Container parent, String title, String creator, DIDLObject.Class clazz) {
		super(id, parent.getId(), title, creator, clazz);
	}

	public String getRefID() {
		return refID;
	}

	public void setRefID(String refID) {
		this.refID = refID;
	}
}
