package com.lanvitia.xmlparse;

import java.util.HashMap;

/**
 * One app of a list, the store's or the TV's installed apps. Values are kept under the names of
 * the XML elements that carry them, so a value the list does not carry reads null.
 */
public final class Entry {
	private HashMap<String, String> values = new HashMap<String, String>();

	public final void setValue(String key, String value) {
		values.put(key, value);
	}

	public final String getTitle() {
		return values.get("title");
	}

	public final String getPicture() {
		return values.get("picture");
	}

	public final String getPackageName() {
		return values.get("package_name");
	}

	/** The link of the app's detail XML. */
	public final String getDataLink() {
		return values.get("data_link");
	}

	public final String getVersion() {
		return values.get("version");
	}

	/** "true" while the app runs on the TV. */
	public final String getStatus() {
		return values.get("status");
	}
}
