// Stand-in for the speech SDK's (com.iflytek) parameter constants, which no registry serves.
package com.iflytek.param;

public class ParamConstants {
	// Separates the key=value pairs of a session string, such as "crt=false,timeout=5000".
	public static final String SEPARATOR = ",";
}
