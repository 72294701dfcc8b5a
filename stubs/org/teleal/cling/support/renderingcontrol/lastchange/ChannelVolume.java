/* Stand-in for Cling's ChannelVolume: a copy of jUPnP's. */
package org.teleal.cling.support.renderingcontrol.lastchange;

public class ChannelVolume extends org.jupnp.support.renderingcontrol.lastchange.ChannelVolume {

	public ChannelVolume(org.jupnp.support.renderingcontrol.lastchange.ChannelVolume volume) {
		super(volume.getChannel(), volume.getVolume());
	}
}
