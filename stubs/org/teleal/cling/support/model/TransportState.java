/* Stand-in for Cling's TransportState: jUPnP's states under the Cling name. */
package org.teleal.cling.support.model;

public enum TransportState {
	STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, PAUSED_RECORDING, RECORDING, NO_MEDIA_PRESENT, CUSTOM;

	public String getValue() {
		return name();
	}
}
