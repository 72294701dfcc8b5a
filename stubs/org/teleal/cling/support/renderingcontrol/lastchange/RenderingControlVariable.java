/* Stand-in for Cling's RenderingControlVariable: the variables the app reads, built from jUPnP's. */
package org.teleal.cling.support.renderingcontrol.lastchange;

import org.teleal.cling.support.lastchange.EventedValue;

public class RenderingControlVariable {

	/**
	 * LastChange.getEventedValue calls this constructor reflectively with jUPnP's Volume.
	 */
	public static class Volume extends EventedValue<ChannelVolume> {

		public Volume(org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable.Volume value) {
			super(value.getValue() == null ? null : new ChannelVolume(value.getValue()));
		}
	}

	public static class Mute extends EventedValue<ChannelMute> {

		public Mute(org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable.Mute value) {
			super(value.getValue() == null ? null : new ChannelMute(value.getValue()));
		}
	}
}
