/* Stand-in for Cling's DIDLContent: jUPnP's content, taking Cling's items and containers as jUPnP copies. */
package org.teleal.cling.support.model;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

public class DIDLContent extends org.jupnp.support.model.DIDLContent {

	/**
	 * Stores a new jUPnP Item built from the given item's fields, not the given item itself as
	 * Cling does.
	 */
	public DIDLContent addItem(Item item) {
		addItem(new org.jupnp.support.model.item.Item(item.getId(), item.getParentID(), item.getTitle(), item.getCreator(), item.isRestricted(),
				item.getWriteStatus(), item.getClazz(), item.getResources(), item.getProperties(), item.getDescMetadata(), null));
		return this;
	}

	public DIDLContent addContainer(Container container) {
		org.jupnp.support.model.container.Container copy = new org.jupnp.support.model.container.Container(container.getId(), container.getParentID(),
				container.getTitle(), container.getCreator(), container.isRestricted(), container.getWriteStatus(), container.getClazz(),
				container.getResources(), container.getProperties(), container.getDescMetadata());
		copy.setChildCount(container.getChildCount());
		copy.setSearchable(container.isSearchable());
		addContainer(copy);
		return this;
	}
}
