/* Stand-in for Cling's ModelUtil: hands on to jUPnP's. */
package org.teleal.cling.model;

public class ModelUtil {

	public static String toTimeString(long seconds) {
		return org.jupnp.model.ModelUtil.toTimeString(seconds);
	}
}
