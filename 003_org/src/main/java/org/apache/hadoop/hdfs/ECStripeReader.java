package org.apache.hadoop.hdfs;

import java.io.IOException;

/**
 * Reads one aligned stripe.
 */
public interface ECStripeReader {
  /**
   * read the stripe data, decoding missing parts if needed.
   */
  void readStripe() throws IOException;

  void close();
}
