package org.briteria.framework.business.service.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import org.briteria.framework.log.AppLogger;

/**
 * Decodes a frame into an object using Java serialization.
 */
public class JBossSerializationDecoder extends MessageToMessageDecoder<Object> {

    private static final AppLogger LOGGER = AppLogger.getInstance(JBossSerializationDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, Object in, List<Object> out) throws Exception {
        ByteBuf frame = (ByteBuf) in;
        if (frame == null) {
            return;
        }

        ByteBufInputStream bin = null;
        ObjectInputStream jin = null;
        try {
            bin = new ByteBufInputStream(frame);
            jin = new ObjectInputStream(bin);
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
}
