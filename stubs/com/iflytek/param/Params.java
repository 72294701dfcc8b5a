// Stand-in for the speech SDK's (com.iflytek) session parameters, which no registry serves: the
// key=value pairs of session strings.
package com.iflytek.param;

import java.util.HashMap;

public class Params {
	private HashMap<String, String> values = new HashMap<String, String>();

	public Params copy() {
		Params params = new Params();
		params.values.putAll(values);
		return params;
	}

	// Adds the pairs of a string such as "crt=false,timeout=5000"; later values replace earlier.
	public void putParams(String session, String separator) {
		if (session == null) {
			return;
		}
		for (String pair : session.split(separator)) {
			int index = pair.indexOf('=');
			if (index > 0) {
				values.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
			}
		}
	}

	public String getString(String key, String defValue) {
		String value = values.get(key);
		return value != null ? value : defValue;
	}

	public boolean getBoolean(String key, boolean defValue) {
		String value = values.get(key);
		return value != null ? Boolean.parseBoolean(value) : defValue;
	}

	public int getInt(String key, int defValue) {
		try {
			return Integer.parseInt(values.get(key));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}
}
