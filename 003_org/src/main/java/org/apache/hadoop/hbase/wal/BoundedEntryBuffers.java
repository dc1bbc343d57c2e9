package org.apache.hadoop.hbase.wal;

import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class BoundedEntryBuffers extends EntryBuffers {
    public BoundedEntryBuffers(WALSplitter.PipelineController controller, long maxHeapUsage) {
        super(controller, maxHeapUsage);
    }

    @Override
    synchronized EntryBuffers.RegionEntryBuffer getChunkToWrite() {
        // The core part of limiting opening writers is it doesn't return chunk only if the heap size
        // is over maxHeapUsage. Thus it doesn't need to create a writer for each region
        // during splitting a WAL file which has many regions in it.
        synchronized (controller.dataAvailable) {
            // Below the limit, null means no chunk is ready yet; buffering continues until
            // totalBuffered reaches maxHeapUsage.
            if (totalBuffered < maxHeapUsage) {
                return null;
            }
            return super.getChunkToWrite();
        }
    }
}
