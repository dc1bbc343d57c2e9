/*
 * Wraps an outbound buffer in the same layout ServerDecryptHandler reads: key-id length, key-id
 * bytes, then the ciphertext. The key id comes from the channel attribute stored when a request
 * was decrypted, and the key from the shared KeyChain. If no key is found it throws before
 * anything is written.
 */
package org.briteria.framework.business.service.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.Attribute;

import java.nio.charset.Charset;
import java.util.List;

import org.briteria.framework.AppRuntimeException;
import org.briteria.framework.util.encrypt.CrypterFactory;

/**
 * Encrypts the outgoing frame with the key whose id was stored on the channel, prefixed by that key id.
 */
public class ServerEncryptHandler extends MessageToMessageEncoder<Object> {

    private KeyChain keyChain = null;

    public ServerEncryptHandler(KeyChain keyChain) {
        this.keyChain = keyChain;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Object in,
            List<Object> out) throws Exception {
        ByteBuf frame = (ByteBuf) in;

        // One char per byte, matching how the inbound side builds its string for the crypter.
        String buf = frame.toString(Charset.forName("ISO-8859-1"));
        // Get keyId from attr
        Attribute<String> attr = ctx.channel().attr(ServerDecryptHandler.ATTR_KEY_ID);
        String keyId = attr.get();
        String key = keyChain.get(keyId);
        if (null == key) {
            throw new AppRuntimeException("Invalid keyId");
        }
        String encoded = CrypterFactory.getCrypter("AES_CBC").encrypt(buf, key);

        // Write response
        byte[] bKeyId = keyId.getBytes();
        byte[] bEncoded = encoded.getBytes("ISO-8859-1");
        // Example: id "k1" and 32 ciphertext bytes give 4 + 2 + 32 = 38, where the 4 holds the id
        // length written by writeInt.
        int outLen = 4 + bKeyId.length + bEncoded.length;

        ByteBuf outBuf = ctx.alloc().buffer(outLen);
        outBuf.writeInt(bKeyId.length);
        outBuf.writeBytes(bKeyId);
        outBuf.writeBytes(bEncoded);
        out.add(outBuf);
    }
}
