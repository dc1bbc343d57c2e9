/*
 * Contract for a pluggable erasure-coding read implementation, found through ServiceLoader by
 * StripeReaderRegistry. An implementation supplies readers for positional and stateful reads, the
 * name under which it is registered, and functions that divide a block-group byte range into
 * aligned stripes and move the output buffer past the range that was read.
 */
package org.apache.hadoop.hdfs;

import java.nio.ByteBuffer;

import org.apache.hadoop.hdfs.protocol.ErasureCodingPolicy;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedStripedBlock;
import org.apache.hadoop.hdfs.util.StripedBlockUtil;
import org.apache.hadoop.io.erasurecode.rawcoder.RawErasureDecoder;

public interface ECStripeReaderFactory {
  /**
   * The positional and stateful reader methods take identical arguments and differ only in the
   * kind of reader they return.
   */
  ECStripeReader getPositionalStripeReader(StripedBlockUtil.AlignedStripe alignedStripe,
                                  ErasureCodingPolicy ecPolicy, LocatedBlock[] targetBlocks,
                                  StripeReader.BlockReaderInfo[] readerInfos,
                                  DFSUtilClient.CorruptedBlocks corruptedBlocks,
                                  RawErasureDecoder decoder, DFSStripedInputStream dfsStripedInputStream);
  ECStripeReader getStatefullStripeReader(StripedBlockUtil.AlignedStripe alignedStripe,
                                  ErasureCodingPolicy ecPolicy, LocatedBlock[] targetBlocks,
                                  StripeReader.BlockReaderInfo[] readerInfos,
                                  DFSUtilClient.CorruptedBlocks corruptedBlocks,
                                  RawErasureDecoder decoder, DFSStripedInputStream dfsStripedInputStream);

  /**
   * Registry key for the factory. If several factories report the same name, the first one loaded
   * is kept.
   */
  String getName();

  StripedBlockUtil.AlignedStripe[] getPositionalAlignedStripes(ErasureCodingPolicy ecPolicy,
                                    int cellSize, LocatedStripedBlock blockGroup,
                                    long readStartOffsetInBlockGroup, long readEndOffsetInBlockGroup,
                                    ByteBuffer buf);

  StripedBlockUtil.AlignedStripe[] getStatefullAlignedStripes(ErasureCodingPolicy ecPolicy,
                                    int cellSize, LocatedStripedBlock blockGroup,
                                    long readStartOffsetInBlockGroup,
                                    StripedBlockUtil.StripeRange stripeRange, ByteBuffer buf);

  /**
   * In the default factory, the buffer moves forward by end minus start plus one bytes.
   */
  void updateBufferPosition(long readStartOffsetInBlockGroup,
                            long readEndOffsetInBlockGroup, ByteBuffer buffer);
}
