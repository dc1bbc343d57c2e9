/*
 * Creates Hadoop RPC client sockets bound to the local IP held in the HostAddressUtil singleton.
 * createSocket reads that IP on every call, so a later setNodeIp affects only sockets made
 * afterwards. When the IP is null or fails the ParameterCheck IP test, an error is logged and an
 * unbound socket from a new SocketChannel is returned instead of one from the parent factory.
 */
package com.huawei.bigdata.om.controller.api.service.rpc;

import com.huawei.bigdata.om.controller.api.common.maintenance.ParameterCheck;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.net.SocksSocketFactory;

/**
 * Hadoop RPC客户端Socket工厂，有效时将Socket绑定到HostAddressUtil中设置的本地IP
 *
 */
public class HadoopRpcClientSocketFactory extends SocksSocketFactory
{
    private static final Log LOG = LogFactory.getLog(HadoopRpcClientSocketFactory.class);

    @Override
    public Socket createSocket() throws IOException
    {
        String defaultHost = HostAddressUtil.getInstance().getNodeIp();
        if (null != defaultHost && ParameterCheck.getInstance().isValidIP(defaultHost))
        {
            LOG.info("Hadoop RPC client Ip defaultHost is " + defaultHost);
            Socket socket = super.createSocket();
            // Port 0 lets the system pick any free local port; only the source address is fixed.
            socket.bind(new InetSocketAddress(defaultHost, 0));
            return socket;
        }
        LOG.error("Hadoop RPC client Ip defaultHost is invalid," + defaultHost);

        return SocketChannel.open().socket();
    }
}
