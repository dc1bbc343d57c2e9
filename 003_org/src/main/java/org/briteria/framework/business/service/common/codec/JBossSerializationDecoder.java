/*
 * Turns each inbound buffer into one deserialized object and passes it on down the pipeline, with
 * class loading limited by a name check. decode wraps the buffer in an object stream whose
 * resolveClass asks isAllowed about every class descriptor met in the stream, so a refused class
 * anywhere in the object graph stops the read with InvalidClassException. Any failure is logged
 * and rethrown to the pipeline, and both streams are closed in finally whatever the outcome.
 */
package org.briteria.framework.business.service.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.briteria.framework.log.AppLogger;

/**
 * Decodes a frame into an object using Java serialization. Only arrays and classes of the packages below and
 * of the application's own packages are read; any other class refuses the frame.
 */
public class JBossSerializationDecoder extends MessageToMessageDecoder<Object> {

    private static final AppLogger LOGGER = AppLogger.getInstance(JBossSerializationDecoder.class);

    /**
     * Compared exactly against the package part of a name, so subpackages such as
     * java.util.function pass only if listed here, which is why java.util.concurrent has its own
     * entry.
     */
    private static final Set<String> ALLOWED_PACKAGES = new HashSet<String>(Arrays.asList("java.lang", "java.io",
        "java.math", "java.time", "java.util", "java.util.concurrent"));

    /**
     * Matched as prefixes that include the trailing dot, so classes in these packages and all
     * their subpackages pass.
     */
    private static final String[] ALLOWED_PREFIXES = {"org.briteria.", "com.huawei."};

    @Override
    protected void decode(ChannelHandlerContext ctx, Object in, List<Object> out) throws Exception {
        ByteBuf frame = (ByteBuf) in;
        // A null message adds nothing to out, so nothing is passed on.
        if (frame == null) {
            return;
        }

        ByteBufInputStream bin = null;
        ObjectInputStream jin = null;
        try {
            bin = new ByteBufInputStream(frame);
            jin = new ObjectInputStream(bin) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowed(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Class not allowed");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Reads exactly one object; any bytes after it in the frame stay unread.
            Object obj = jin.readObject();
            out.add(obj);
        } catch (Exception e) {
            LOGGER.error("Enter decode exception, e:{}", e);
            throw e;
        } finally {
            if (null != jin) {
                try {
                    jin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != bin) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Arrays pass, as each of their elements is checked when it is read.
     */
    private static boolean isAllowed(String className) {
        // Array descriptor names start with "[", for example "[Ljava.lang.String;".
        if (className.startsWith("[")) {
            return true;
        }
        for (String prefix : ALLOWED_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        // Example: "java.util.HashMap" gives dot 9 and package "java.util", which is allowed; a
        // name with no dot gives -1 and is refused.
        int dot = className.lastIndexOf('.');
        return dot > 0 && ALLOWED_PACKAGES.contains(className.substring(0, dot));
    }
}
