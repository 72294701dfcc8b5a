package com.lanvitia.xmlparse;

import java.util.ArrayList;
import java.util.List;

/**
 * A class of apps within a software type, such as action games.
 */
public final class SoftwareClass {
	String title = null;
	List<Entry> items = new ArrayList<Entry>();

	public final String getTitle() {
		return title;
	}

	public final List<Entry> getItems() {
		return items;
	}

	public final int getItemCount() {
		return items.size();
	}

	public final Entry getItem(int index) {
		return items.get(index);
	}
}
