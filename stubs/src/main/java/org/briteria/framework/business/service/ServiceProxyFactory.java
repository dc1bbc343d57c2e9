/*
 * Stand-in for the application framework's RPC proxy factory
 * (org.briteria.framework.business.service.ServiceProxyFactory), which no registry serves. lookup gives a
 * proxy of the service interface that sends each call to host:port over a plain socket, one connection a
 * call: the method's name, its parameter types and the arguments in Java serialization. The server answers
 * with one frame: a flag (true when the method threw), the length and the serialized result or exception.
 * A frame longer than the setting "rpc_max_frame_length" (bytes; 10 MB when unset) is not read: the call
 * fails with RpcClientException naming io.netty.handler.codec.TooLongFrameException, the failure by which
 * the framework's client reports an oversize reply and which its callers look for. Other transport failures
 * raise RpcClientException too. This stand-in makes no secure (TLS) connection.
 */
package org.briteria.framework.business.service;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;

import org.briteria.framework.AppProperties;
import org.briteria.framework.business.service.client.RpcClientException;

public final class ServiceProxyFactory {

    public static final String MAX_FRAME_LENGTH = "rpc_max_frame_length";

    private static final int DEFAULT_MAX_FRAME_LENGTH = 10 * 1024 * 1024;

    private static final String TOO_LONG_FRAME = "io.netty.handler.codec.TooLongFrameException";

    private ServiceProxyFactory() {
    }

    /**
     * A proxy of the service interface served at host:port; each call connects anew.
     */
    public static <T> T lookup(Class<T> serviceInterface, String host, int port, boolean secure) {
        if (secure) {
            throw new RpcClientException("Secure connections are not made by this stand-in.");
        }
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
            new Class<?>[] {serviceInterface}, (proxy, method, args) -> call(host, port, method, args)));
    }

    private static Object call(String host, int port, Method method, Object[] args) throws Throwable {
        boolean thrown;
        Object reply;
        try (Socket socket = new Socket(host, port)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeUTF(method.getName());
            out.writeObject(method.getParameterTypes());
            out.writeObject(args);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            thrown = in.readBoolean();
            int length = in.readInt();
            String maxSetting = AppProperties.get(MAX_FRAME_LENGTH);
            int maxLength = maxSetting == null ? DEFAULT_MAX_FRAME_LENGTH : Integer.parseInt(maxSetting.trim());
            if (length > maxLength) {
                throw new RpcClientException(TOO_LONG_FRAME + ": frame length " + length + " exceeds " + maxLength);
            }
            byte[] frame = new byte[length];
            in.readFully(frame);
            reply = new ObjectInputStream(new ByteArrayInputStream(frame)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RpcClientException("Call of " + method.getName() + " on " + host + ":" + port + " failed: " + e,
                e);
        }
        if (!thrown) {
            return reply;
        }
        if (reply instanceof RuntimeException) {
            throw (RuntimeException) reply;
        }
        throw new RpcClientException(String.valueOf(reply), (Throwable) reply);
    }
}
