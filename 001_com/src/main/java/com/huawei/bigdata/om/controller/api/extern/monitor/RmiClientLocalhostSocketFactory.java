/*
 * Supplies RMI client sockets that always connect to one fixed address on the requested port:
 * localhost by default, or the address of the InetAddress given at construction.
 */
package com.huawei.bigdata.om.controller.api.extern.monitor;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class RmiClientLocalhostSocketFactory
    implements RMIClientSocketFactory, Serializable
{

	private static final long serialVersionUID = -8373275454029455713L;

	private String localHost = "localhost";

    public RmiClientLocalhostSocketFactory(InetAddress host)
    {
        // A null host keeps the default, so the no-argument constructor gives sockets to
        // localhost.
        if (host != null)
        {
            this.localHost = host.getHostAddress();
        }
    }

    public RmiClientLocalhostSocketFactory()
    {
        this(null);
    }

    // 忽略传入的host, 始终连接本地地址
    @Override
    public Socket createSocket(String host, int port)
        throws IOException
    {
        return new Socket(this.localHost, port);
    }
}
