/*
 * Checks the codec factory registry: the singleton hands out one DefaultECStripeReaderFactory for
 * both the RS and XOR codec names, that factory moves a buffer's position, and a codec name with
 * no factory fails with an IOException that names the codec.
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.erasurecode.ErasureCodeConstants;
import org.junit.Test;

public class StripeReaderRegistryTest {

  @Test
  public void builtInCodecsShareTheRegisteredDefaultFactory() throws IOException {
    StripeReaderRegistry registry = StripeReaderRegistry.getInstance();
    ECStripeReaderFactory factory = registry.getFactory(ErasureCodeConstants.RS_CODEC_NAME);
    assertTrue(factory instanceof DefaultECStripeReaderFactory);
    assertEquals(factory, registry.getFactory(ErasureCodeConstants.XOR_CODEC_NAME));

    ByteBuffer buffer = ByteBuffer.allocate(100);
    // On a fresh buffer at position 0, the test expects the position after this call to be 10, the
    // first argument.
    factory.updateBufferPosition(10, 19, buffer);
    assertEquals(10, buffer.position());

    try {
      registry.getFactory("no-such-codec");
      fail("an unknown codec has no factory");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("no-such-codec"));
    }
  }
}
