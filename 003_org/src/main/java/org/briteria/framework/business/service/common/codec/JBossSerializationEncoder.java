/*
 * Serializes each outbound object into a newly allocated buffer and passes that buffer on as the
 * encoded message. The object stream's header is written first, then the object, and the stream is
 * flushed before the buffer is handed on. On failure the buffer is released before the exception
 * is rethrown, and the streams are closed in either case.
 */
package org.briteria.framework.business.service.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

import org.briteria.framework.log.AppLogger;
import org.briteria.framework.util.OtherUtil;

/**
 * Encodes an object into a buffer using Java serialization.
 */
public class JBossSerializationEncoder extends MessageToMessageEncoder<Object> {

    private static final int ONE_KB = 1024;
    private static final AppLogger LOGGER = AppLogger.getInstance(JBossSerializationEncoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception {
        // 1 KB is only the starting capacity; the buffer grows as larger objects are written.
        ByteBuf buffer = ctx.alloc().buffer(ONE_KB);

        ByteBufOutputStream bout = null;
        ObjectOutputStream oout = null;
        try {
            bout = new ByteBufOutputStream(buffer);
            // The constructor writes the serialization header at once, so every encoded message
            // begins with it, as the decoder's ObjectInputStream expects.
            oout = new ObjectOutputStream(bout);

            oout.writeObject(msg);
            // Flush everything out
            oout.flush();
            // Returns the same buffer allocated above, now holding the header and the object
            // bytes.
            ByteBuf encoded = bout.buffer();
            out.add(encoded);

        } catch (Exception e) {
            LOGGER.error("Enter encode exception, e:{}", e);
            // Released here because out never received it; the pipeline owns the buffer only after
            // out.add.
            buffer.release();
            throw e;
        } finally {
            if (null != oout) {
                try {
                    oout.close();
                } catch (IOException e) {
                    OtherUtil.systemErr("Exception while closing OutputStream");
                }
            }
            if (null != bout) {
                try {
                    bout.close();
                } catch (IOException e) {
                    OtherUtil.systemErr("Exception while closing OutputStream");
                }
            }
        }
    }
}
