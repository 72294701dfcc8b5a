/* Stand-in for Cling's PositionInfo: a copy of jUPnP's. */
package org.teleal.cling.support.model;

public class PositionInfo extends org.jupnp.support.model.PositionInfo {

	public PositionInfo(org.jupnp.support.model.PositionInfo positionInfo) {
		super(positionInfo, positionInfo.getRelTime(), positionInfo.getAbsTime());
	}
}
