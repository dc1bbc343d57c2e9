/*
 * Process-wide registry that maps names to ECStripeReaderFactory implementations found with
 * ServiceLoader, and resolves a codec name to a factory. The built-in RS, XOR, legacy RS and HHXOR
 * codecs all resolve to the default factory. Any other codec name is looked up directly.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.hadoop.io.erasurecode.ErasureCodeConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StripeReaderRegistry {
  private static final Logger LOG =
    LoggerFactory.getLogger(StripeReaderRegistry.class);
  /**
   * Created eagerly, so the ServiceLoader scan runs once, when the class is initialized.
   */
  private static StripeReaderRegistry instance = new StripeReaderRegistry();

  /**
   * Filled only in the constructor and only read after that.
   */
  private Map<String, ECStripeReaderFactory> map = new HashMap<>();

  public static StripeReaderRegistry getInstance() {
    return instance;
  }

  private StripeReaderRegistry() {
    ServiceLoader<ECStripeReaderFactory> factories =
      ServiceLoader.load(ECStripeReaderFactory.class);
    for (ECStripeReaderFactory factory : factories) {
      String factoryName = factory.getName();
      ECStripeReaderFactory ecStripeReaderFactory = map.get(factoryName);
      // Iteration follows ServiceLoader order, so the first factory loaded under a name wins.
      if (ecStripeReaderFactory == null) {
        map.put(factoryName, factory);
        LOG.debug("Loaded ECStripeReaderFactory for " + factoryName);
      } else {
        LOG.debug("Duplicate ECStripeReaderFactory for " + factoryName);
      }
    }
  }

  public ECStripeReaderFactory getFactory(String codecName) throws IOException {
    ECStripeReaderFactory ecStripeReaderFactory;
    if (ErasureCodeConstants.RS_CODEC_NAME.equals(codecName)
      || ErasureCodeConstants.XOR_CODEC_NAME.equals(codecName)
      || ErasureCodeConstants.RS_LEGACY_CODEC_NAME.equals(codecName)
      || ErasureCodeConstants.HHXOR_CODEC_NAME.equals(codecName)) {
      ecStripeReaderFactory = map.get(DefaultECStripeReaderFactory.DEFAULT_EC_READER);
    } else {
      ecStripeReaderFactory = map.get(codecName);
    }
    // Also fails for built-in codecs when no factory was registered under "defaultReader".
    if (ecStripeReaderFactory == null) {
      throw new IOException("Failed to create stripe reader factory for policy "
        + codecName);
    }
    return ecStripeReaderFactory;
  }
}
