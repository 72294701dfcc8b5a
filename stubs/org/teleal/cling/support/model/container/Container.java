/* Stand-in for Cling's Container: a DIDL container holding Cling items and containers, turned into jUPnP's by DIDLContent. */
package org.teleal.cling.support.model.container;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

public class Container extends DIDLObject {

	protected Integer childCount;
	protected boolean searchable;
	/**
	 * Items and child containers held here are not carried over when DIDLContent.addContainer
	 * copies this container.
	 */
	protected List<Container> containers = new ArrayList<Container>();
	protected List<Item> items = new ArrayList<Item>();

	public Container() {
	}

	public Integer getChildCount() {
		return childCount;
	}

	public void setChildCount(Integer childCount) {
		this.childCount = childCount;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public List<Container> getContainers() {
		return containers;
	}

	public Container addContainer(Container container) {
		containers.add(container);
		return this;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}
}
