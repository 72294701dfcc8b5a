package com.lanvitia.device;

import java.net.InetAddress;

/**
 * 本地地址提供接口
 *
 *
 */
public interface AddressProvider
{
    /**
     * 获取本地地址
     *
     * @return 本地地址
     */
	public InetAddress getLocalAddress();
}
