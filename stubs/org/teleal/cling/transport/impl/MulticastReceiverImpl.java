/*
 * Stand-in for Cling's MulticastReceiverImpl: jUPnP's, with a socket bound to the SSDP group
 * address itself (shared with other receivers) and joined on the bound interface only.
 */
package org.teleal.cling.transport.impl;

import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.jupnp.transport.Router;
import org.jupnp.transport.impl.MulticastReceiverConfigurationImpl;
import org.jupnp.transport.spi.DatagramProcessor;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class MulticastReceiverImpl extends org.jupnp.transport.impl.MulticastReceiverImpl {

	public MulticastReceiverImpl(MulticastReceiverConfigurationImpl configuration) {
		super(configuration);
	}

	@Override
	public synchronized void init(NetworkInterface networkInterface, Router router, NetworkAddressFactory networkAddressFactory,
			DatagramProcessor datagramProcessor) throws InitializationException {
		this.router = router;
		this.networkAddressFactory = networkAddressFactory;
		this.datagramProcessor = datagramProcessor;
		this.multicastInterface = networkInterface;
		try {
			multicastAddress = new InetSocketAddress(configuration.getGroup(), configuration.getPort());
			socket = new MulticastSocket(null);
			socket.setReuseAddress(true);
			// Cling's MulticastReceiverImpl binds to the configured port on the wildcard address,
			// whereas this socket binds to the group address and enables address reuse before
			// binding.
			socket.bind(multicastAddress);
			socket.setReceiveBufferSize(32768);
			socket.joinGroup(multicastAddress, networkInterface);
		} catch (Exception e) {
			throw new InitializationException("Could not initialize " + getClass().getSimpleName() + ": " + e, e);
		}
	}
}
