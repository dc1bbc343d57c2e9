/*
 * Default factory, registered under "defaultReader", that builds positional and stateful stripe
 * readers and divides block-group byte ranges into aligned stripes by delegating to
 * StripedBlockUtil. Each reader method wraps its concrete reader in an adapter that exposes only
 * readStripe and close. Both range methods and updateBufferPosition treat the end offset as
 * inclusive.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.hdfs.protocol.ErasureCodingPolicy;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedStripedBlock;
import org.apache.hadoop.hdfs.util.StripedBlockUtil;
import org.apache.hadoop.io.erasurecode.rawcoder.RawErasureDecoder;

public class DefaultECStripeReaderFactory implements ECStripeReaderFactory {
  /**
   * StripeReaderRegistry resolves the RS, XOR, legacy RS and HHXOR codecs to the factory
   * registered under this name.
   */
  public static final String DEFAULT_EC_READER = "defaultReader";

  @Override
  public ECStripeReader getPositionalStripeReader(
      StripedBlockUtil.AlignedStripe alignedStripe, ErasureCodingPolicy ecPolicy,
      LocatedBlock[] targetBlocks, StripeReader.BlockReaderInfo[] readerInfos,
      DFSUtilClient.CorruptedBlocks corruptedBlocks,
      RawErasureDecoder decoder, DFSStripedInputStream dfsStripedInputStream) {
    return asECStripeReader(new PositionStripeReader(alignedStripe, ecPolicy, targetBlocks,
        readerInfos, corruptedBlocks, decoder, dfsStripedInputStream));
  }

  @Override
  public ECStripeReader getStatefullStripeReader(
      StripedBlockUtil.AlignedStripe alignedStripe, ErasureCodingPolicy ecPolicy,
      LocatedBlock[] targetBlocks, StripeReader.BlockReaderInfo[] readerInfos,
      DFSUtilClient.CorruptedBlocks corruptedBlocks,
      RawErasureDecoder decoder, DFSStripedInputStream dfsStripedInputStream) {
    return asECStripeReader(new StatefulStripeReader(alignedStripe, ecPolicy, targetBlocks,
        readerInfos, corruptedBlocks, decoder, dfsStripedInputStream));
  }

  /**
   * The served stripe readers offer readStripe and close but do not implement ECStripeReader.
   */
  private static ECStripeReader asECStripeReader(final StripeReader reader) {
    // The adapter forwards both calls unchanged to the wrapped reader.
    return new ECStripeReader() {
      @Override
      public void readStripe() throws IOException {
        reader.readStripe();
      }

      @Override
      public void close() {
        reader.close();
      }
    };
  }

  @Override
  public String getName() {
    return DEFAULT_EC_READER;
  }

  @Override
  public StripedBlockUtil.AlignedStripe[] getStatefullAlignedStripes(
      ErasureCodingPolicy ecPolicy, int cellSize, LocatedStripedBlock blockGroup,
      long readStartOffsetInBlockGroup, StripedBlockUtil.StripeRange stripeRange,
      ByteBuffer buf) {
    // Turns the stripe range length into an inclusive end. For example, a start of 1024 and a
    // length of 512 give an end of 1535, and only that single stripe is divided.
    return StripedBlockUtil.divideOneStripe(ecPolicy,
        cellSize, blockGroup, readStartOffsetInBlockGroup,
        readStartOffsetInBlockGroup + stripeRange.getLength() - 1, buf);
  }

  @Override
  public StripedBlockUtil.AlignedStripe[] getPositionalAlignedStripes(
      ErasureCodingPolicy ecPolicy, int cellSize, LocatedStripedBlock blockGroup,
      long readStartOffsetInBlockGroup, long readEndOffsetInBlockGroup,
      ByteBuffer buf) {
    // Both bounds pass through unchanged, so the range may span several stripes.
    return StripedBlockUtil.divideByteRangeIntoStripes(ecPolicy,
        cellSize, blockGroup, readStartOffsetInBlockGroup,
        readEndOffsetInBlockGroup, buf);
  }

  @Override
  public void updateBufferPosition(long readStartOffsetInBlockGroup,
      long readEndOffsetInBlockGroup, ByteBuffer buffer) {
    // Both ends are inclusive, so one is added. For example, a start of 0 and an end of 99 move
    // the position forward by 100 bytes.
    buffer.position(buffer.position() + (int)(readEndOffsetInBlockGroup
        - readStartOffsetInBlockGroup + 1));
  }
}
