/*
 * Runs Netty EmbeddedChannel pipelines of a 4-byte length framer, optional decrypt and encrypt
 * handlers over a KeyChain, and JBoss serialization codecs. A client and a server channel are
 * paired by feeding what one writes outbound into the other's inbound side. The ATTR_KEY_ID
 * channel attribute links the crypt handlers. The client sets it before writing, the server's
 * decrypt handler records the id it received, and the server's encrypt handler needs it to send a
 * reply. Tests cover an encrypted round trip, a plain round trip, a class the decoder refuses, and
 * an unknown or absent key id.
 */
package org.briteria.framework.business.service.common.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InvalidClassException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

/**
 * Serialized objects framed, encrypted under a key id of the key chain, and decoded.
 */
public class CodecPipelineTest {

    /**
     * Every key id in these tests maps to this one key, so chains differ only in which ids they
     * hold.
     */
    private static final String KEY = "0123456789abcdef";

    private static EmbeddedChannel channel(KeyChain keys) {
        // The frame decoder allows frames up to 1048576 bytes, reads a 4-byte length at offset 0
        // with no adjustment, and strips those 4 bytes. The prepender writes the matching 4-byte
        // length outbound.
        EmbeddedChannel ch = new EmbeddedChannel(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, 0, 4),
            new LengthFieldPrepender(4));
        // The crypt handlers sit between framing and serialization. Inbound, frames are decrypted
        // before they are deserialized; outbound, objects are serialized before they are encrypted
        // and then framed.
        if (keys != null) {
            ch.pipeline().addLast(new ServerDecryptHandler(keys), new ServerEncryptHandler(keys));
        }
        ch.pipeline().addLast(new JBossSerializationDecoder(), new JBossSerializationEncoder());
        return ch;
    }

    /**
     * Maps each given id to KEY, and repeated ids collapse into one entry.
     */
    private static KeyChain keys(String... ids) {
        Map<String, String> map = new HashMap<String, String>();
        for (String id : ids) {
            map.put(id, KEY);
        }
        return new KeyChain(map);
    }

    /** Everything the channel wrote, in one array. */
    private static byte[] written(EmbeddedChannel ch) {
        byte[] all = new byte[0];
        // Drains the outbound buffers in order, releasing each one after its bytes are copied.
        for (ByteBuf buf; (buf = ch.readOutbound()) != null; buf.release()) {
            byte[] part = ByteBufUtil.getBytes(buf);
            // Grows by copying; for example, 10 bytes then 6 gives a 16-byte array with the 6
            // bytes at offset 10.
            all = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, all, all.length - part.length, part.length);
        }
        return all;
    }

    private static byte[] sent(EmbeddedChannel client, String keyId, Object msg) {
        // The client's encrypt handler picks its key id from this attribute, so the attribute must
        // be set before the write.
        client.attr(ServerDecryptHandler.ATTR_KEY_ID).set(keyId);
        client.writeOutbound(msg);
        return written(client);
    }

    @Test
    public void encryptedRequestIsDecodedAndReplyEncryptedUnderItsKeyId() {
        EmbeddedChannel server = channel(keys("k1"));
        EmbeddedChannel client = channel(keys("k1"));

        server.writeInbound(Unpooled.wrappedBuffer(sent(client, "k1", "request-text")));
        assertEquals("request-text", server.readInbound());
        // The server's decrypt handler stores the id it found in the frame on the server channel.
        assertEquals("k1", server.attr(ServerDecryptHandler.ATTR_KEY_ID).get());

        server.writeOutbound("reply-text");
        byte[] reply = written(server);
        // After the 4-byte length, the test expects the id bytes "k1" at offsets 8 and 9, so the
        // frame carries its key id unencrypted.
        assertArrayEquals("k1".getBytes(StandardCharsets.ISO_8859_1), Arrays.copyOfRange(reply, 8, 10));
        // The reply text does not appear in clear anywhere in the frame.
        assertFalse(new String(reply, StandardCharsets.ISO_8859_1).contains("reply-text"));
        client.writeInbound(Unpooled.wrappedBuffer(reply));
        assertEquals("reply-text", client.readInbound());
    }

    @Test
    public void plainObjectsRoundTripWithoutCryptHandlers() {
        // Without a key chain the pipeline only frames and serializes, so one channel both encodes
        // and decodes.
        EmbeddedChannel ch = channel(null);
        HashMap<String, Integer> msg = new HashMap<String, Integer>();
        msg.put("a", 1);
        ch.writeOutbound(msg);
        ch.writeInbound(Unpooled.wrappedBuffer(written(ch)));
        assertEquals(msg, ch.readInbound());
    }

    @Test
    public void objectOfAClassOutsideTheReadPackagesIsRefused() {
        EmbeddedChannel ch = channel(null);
        // The URI serializes without complaint; the refusal comes on decoding, as a runtime
        // exception whose cause is InvalidClassException.
        ch.writeOutbound(URI.create("http://127.0.0.1/"));
        try {
            ch.writeInbound(Unpooled.wrappedBuffer(written(ch)));
            fail("java.net.URI decoded");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidClassException);
        }
    }

    @Test
    public void unknownKeyIdIsRefused() {
        EmbeddedChannel server = channel(keys("k1"));
        // The sending chain holds only k9, while the server's chain holds only k1.
        byte[] frame = sent(channel(keys("k9")), "k9", "request-text");
        try {
            server.writeInbound(Unpooled.wrappedBuffer(frame));
            fail("unknown key id taken");
        } catch (RuntimeException e) {
            assertEquals("Invalid keyId", e.getCause().getMessage());
        }
        try {
            // The refused frame never set a key id on the server, so its encrypt handler rejects
            // the reply as well.
            server.writeOutbound("reply without key id");
            fail("reply without key id sent");
        } catch (RuntimeException e) {
            assertEquals("Invalid keyId", e.getCause().getMessage());
        }
    }
}
