/*
 * Unwraps an inbound frame laid out as a 4-byte key-id length, the key-id bytes, then AES-CBC
 * ciphertext. The id is looked up in the KeyChain and stored on the channel under ATTR_KEY_ID,
 * where ServerEncryptHandler reads it to encrypt replies with the same key. The decrypted bytes go
 * on as a new buffer.
 */
package org.briteria.framework.business.service.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.nio.charset.Charset;
import java.util.List;

import org.briteria.framework.AppRuntimeException;
import org.briteria.framework.util.encrypt.CrypterFactory;

/**
 * Reads the key id from the frame, stores it on the channel and decrypts the rest of the frame.
 */
public class ServerDecryptHandler extends MessageToMessageDecoder<Object> {

    private KeyChain keyChain = null;
    public static final AttributeKey<String> ATTR_KEY_ID = AttributeKey.newInstance("attrKeyId");

    public ServerDecryptHandler(KeyChain keyChain) {
        this.keyChain = keyChain;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, Object in,
            List<Object> out) throws Exception {
        ByteBuf frame = (ByteBuf) in;

        // Example: a frame starting 00 00 00 05 gives idLength 5; a negative length, or one longer
        // than the bytes left, is refused before the array is allocated.
        int idLength = frame.readInt();
        if (idLength < 0 || idLength > frame.readableBytes()) {
            throw new AppRuntimeException("Invalid keyId");
        }
        byte[] buf = new byte[idLength];
        frame.readBytes(buf);
        String keyId = new String(buf);
        String key = keyChain.get(keyId);
        if (null == key) {
            throw new AppRuntimeException("Invalid keyId");
        }

        // Assign keyId to attr
        Attribute<String> attr = ctx.channel().attr(ATTR_KEY_ID);
        attr.set(keyId);
        // ISO-8859-1 maps each byte to one char, so the rest of the frame reaches the crypter as
        // one char per byte.
        String encoded = frame.toString(Charset.forName("ISO-8859-1"));
        String decoded = CrypterFactory.getCrypter("AES_CBC").decrypt(encoded, key);

        ByteBuf outBuf = ctx.alloc().buffer(decoded.length());
        // Turned back into bytes with the same charset used to build the ciphertext string.
        outBuf.writeBytes(decoded.getBytes("ISO-8859-1"));
        out.add(outBuf);
    }
}
