/* Stand-in for Cling's ChannelMute: a copy of jUPnP's. */
package org.teleal.cling.support.renderingcontrol.lastchange;

public class ChannelMute extends org.jupnp.support.renderingcontrol.lastchange.ChannelMute {

	public ChannelMute(org.jupnp.support.renderingcontrol.lastchange.ChannelMute mute) {
		super(mute.getChannel(), mute.getMute());
	}
}
