/*
 * Tests two ways of making network calls. A real Hadoop RPC call is made on loopback with
 * HadoopRpcClientSocketFactory set as the default client socket factory, and the server reports
 * the address the call came from. A raw TCP command is sent through SocketUtil to a one-connection
 * server thread that echoes the command and a status line. HostAddressUtil is a shared singleton
 * holding the node IP the factory binds to, so it is set per call and cleared after each test.
 */
package com.huawei.bigdata.om.controller.api.service.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.bigdata.om.controller.api.extern.monitor.SocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.Server;
import org.apache.hadoop.ipc.WritableRpcEngine;
import org.apache.hadoop.net.NetUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The Hadoop RPC client socket factory binds to the node address; SocketUtil sends a command to a TCP
 * server and reads the reply lines.
 */
public class SocketFactoriesTest {

    /** a Hadoop RPC protocol that answers the address the call came from */
    public interface CallerProtocol {
        /**
         * RPC.getProxy is given this version, and interface fields are implicitly static and
         * final.
         */
        long versionID = 1L;

        /**
         * The greeting is ignored; only the caller's address matters.
         */
        String callerAddress(String greeting);
    }

    @After
    public void forgetNodeIp() {
        // Clearing the node IP keeps one test's address from reaching another test through the
        // singleton.
        HostAddressUtil.getInstance().setNodeIp(null);
    }

    private static String callFrom(String nodeIp) throws IOException {
        Configuration conf = new Configuration();
        // The protocol is a plain interface rather than a protobuf service, so the Writable engine
        // is registered for it.
        RPC.setProtocolEngine(conf, CallerProtocol.class, WritableRpcEngine.class);
        // This key makes the RPC client create its sockets through HadoopRpcClientSocketFactory,
        // which binds them to the node IP.
        conf.set(CommonConfigurationKeysPublic.HADOOP_RPC_SOCKET_FACTORY_CLASS_DEFAULT_KEY,
            HadoopRpcClientSocketFactory.class.getName());
        HostAddressUtil.getInstance().setNodeIp(nodeIp);
        // Server.getRemoteAddress gives the client address of the call currently being handled.
        CallerProtocol instance = greeting -> Server.getRemoteAddress();
        RPC.Server server = new RPC.Builder(conf).setProtocol(CallerProtocol.class).setInstance(instance)
            .setBindAddress("127.0.0.1").setPort(0).setNumHandlers(1).build();
        server.start();
        CallerProtocol client = null;
        try {
            client = RPC.getProxy(CallerProtocol.class, CallerProtocol.versionID, NetUtils.getConnectAddress(server),
                conf);
            return client.callerAddress("hello");
        } finally {
            if (client != null) {
                RPC.stopProxy(client);
            }
            server.stop();
        }
    }

    @Test
    public void hadoopRpcCallLeavesFromTheNodeAddress() throws IOException {
        assertEquals("127.0.0.2", callFrom("127.0.0.2"));
        // without a valid node address the socket is left unbound
        assertEquals("127.0.0.1", callFrom("node-1"));
    }

    @Test
    public void commandGetsTheServersReplyLines() throws Exception {
        // Backlog 1 and a loopback bind are enough for the single connection the first call makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // IOUtils.toString reads until end of stream, so the thread replies only after the
            // client has finished sending. The reply ends in a newline, and so does each of its
            // lines.
            Thread answering = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    String command = IOUtils.toString(in, StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    out.write(("ran " + command + "\nstatus ok\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            answering.start();
            // The reply is split into lines, and the final newline leaves no empty entry: "ran
            // ruok\nstatus ok\n" gives two items.
            assertEquals(Arrays.asList("ran ruok", "status ok"),
                SocketUtil.getCmdResponse("127.0.0.1", server.getLocalPort(), "ruok"));
            // The wait is bounded so a stuck thread cannot hang the test.
            answering.join(10000);

            // refused before connecting: a host name, a bad port, a command too long
            assertTrue(SocketUtil.getCmdResponse("localhost", server.getLocalPort(), "ruok").isEmpty());
            // Port 0 is refused, as the empty result shows.
            assertTrue(SocketUtil.getCmdResponse("127.0.0.1", 0, "ruok").isEmpty());
            // One character over STR_MAX is just past the allowed command length.
            char[] longCommand = new char[SocketUtil.STR_MAX + 1];
            Arrays.fill(longCommand, 'x');
            assertTrue(SocketUtil.getCmdResponse("127.0.0.1", server.getLocalPort(), new String(longCommand))
                .isEmpty());
        }
    }
}
