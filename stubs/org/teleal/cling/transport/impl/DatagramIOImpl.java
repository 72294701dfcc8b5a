/*
 * Stand-in for Cling's DatagramIOImpl: jUPnP's, sending multicast on the bound interface only;
 * bound to a loopback address it sends nothing but loopback and multicast.
 */
package org.teleal.cling.transport.impl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import org.jupnp.transport.Router;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.spi.DatagramProcessor;
import org.jupnp.transport.spi.InitializationException;

public class DatagramIOImpl extends org.jupnp.transport.impl.DatagramIOImpl {

	public DatagramIOImpl(DatagramIOConfigurationImpl configuration) {
		super(configuration);
	}

	@Override
	public synchronized void init(InetAddress bindAddress, int bindPort, Router router, DatagramProcessor datagramProcessor)
			throws InitializationException {
		super.init(bindAddress, bindPort, router, datagramProcessor);
		try {
			socket.setNetworkInterface(NetworkInterface.getByInetAddress(bindAddress));
		} catch (SocketException e) {
			throw new InitializationException("Could not initialize " + getClass().getSimpleName() + ": " + e, e);
		}
	}

	@Override
	public synchronized void send(DatagramPacket datagram) {
		InetAddress to = datagram.getAddress();
		// Cling's DatagramIOImpl sends every datagram, but this stub does not: when bound to a
		// loopback address, it silently drops unicast datagrams to non-loopback hosts.
		if (!localAddress.getAddress().isLoopbackAddress() || to.isLoopbackAddress() || to.isMulticastAddress()) {
			super.send(datagram);
		}
	}
}
