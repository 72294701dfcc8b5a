package com.lanvitia.xmlparse;

import java.util.HashMap;

/**
 * An app's detail as the store describes it, kept under the names of the XML elements.
 */
public final class AppInfo {
	private HashMap<String, String> values = new HashMap<String, String>();

	public final void setValue(String key, String value) {
		values.put(key, value);
	}

	public final String getFullName() {
		return values.get("full_name");
	}

	public final String getVersionName() {
		return values.get("version_name");
	}

	public final String getFileSize() {
		return values.get("file_size");
	}

	public final String getDescription() {
		return values.get("description");
	}

	public final String getPicture() {
		return values.get("picture");
	}

	public final String getDownloadLink() {
		return values.get("download_link");
	}
}
