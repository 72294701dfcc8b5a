package com.lanvitia.xmlparse;

import java.util.ArrayList;
import java.util.List;

/**
 * A software type of the store list, holding its classes in list order.
 */
public final class SoftwareType {
	List<SoftwareClass> classes = new ArrayList<SoftwareClass>();

	public final int getSoftwareClassCount() {
		return classes.size();
	}

	public final SoftwareClass getSoftwareClass(int index) {
		return classes.get(index);
	}
}
