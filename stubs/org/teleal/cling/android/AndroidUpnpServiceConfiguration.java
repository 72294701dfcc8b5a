/*
 * Stand-in for Cling's AndroidUpnpServiceConfiguration: jUPnP's configuration bound to the Wi-Fi
 * address only (NetUtils.getLocalInetAddress: 127.0.0.1 keeps every packet on loopback), with HTTP
 * on the JDK's server and client and a short registry maintenance interval.
 */
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import com.lanvitia.device.NetUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.MulticastReceiverConfigurationImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;
import org.teleal.cling.transport.impl.DatagramIOImpl;
import org.teleal.cling.transport.impl.MulticastReceiverImpl;
import org.teleal.cling.transport.impl.StreamClientImpl;
import org.teleal.cling.transport.impl.StreamServerImpl;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

	/** The only address UPnP binds and is reached at; null when Wi-Fi has none. */
	protected final InetAddress address;

	public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
		this(NetUtils.getLocalInetAddress(wifiManager));
	}

	public AndroidUpnpServiceConfiguration(InetAddress address) {
		super(0, 0, false);
		this.address = address;
	}

	@Override
	protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
		return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {

			@Override
			protected boolean isUsableNetworkInterface(NetworkInterface networkInterface) throws Exception {
				return address != null && networkInterface.isUp() && Collections.list(networkInterface.getInetAddresses()).contains(address);
			}

			@Override
			protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress inetAddress) {
				return inetAddress.equals(address);
			}
		};
	}

	@Override
	public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
		return new StreamServerImpl(networkAddressFactory::getStreamListenPort);
	}

	@Override
	public StreamClient createStreamClient() {
		return new StreamClientImpl(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
		});
	}

	@Override
	public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
		return new MulticastReceiverImpl(
				new MulticastReceiverConfigurationImpl(networkAddressFactory.getMulticastGroup(), networkAddressFactory.getMulticastPort()));
	}

	@Override
	public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
		return new DatagramIOImpl(new DatagramIOConfigurationImpl(1, 640));
	}

	/**
	 * Registry maintenance runs every 100 ms here, against the 3000 ms of Cling's Android
	 * configuration, so devices expire and subscriptions renew sooner.
	 */
	@Override
	public int getRegistryMaintenanceIntervalMillis() {
		return 100;
	}
}
