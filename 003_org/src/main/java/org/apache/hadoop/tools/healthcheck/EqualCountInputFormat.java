/*
 * Cuts the sequence-file listing of files to check into byte ranges for map tasks. getSplits reads
 * the map count, the total file count and the listing path from the job configuration, then walks
 * the listing once, closing a split every filesPerSplit records at the reader's position, and
 * gives the last split the rest of the file. createRecordReader returns a standard sequence-file
 * reader that reads the Text keys and CopyListingFileStatus values inside each range.
 */
package org.apache.hadoop.tools.healthcheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader;
import org.apache.hadoop.tools.CopyListingFileStatus;

/**
 * Splits the sequence-file listing into at most the configured number of maps, each holding about
 * the same number of files.
 */
public class EqualCountInputFormat extends InputFormat<Text, CopyListingFileStatus> {

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    Configuration conf = context.getConfiguration();
    int numMaps = DataConsistencyContext.getInt(conf, DataConsistencyConstants.NUM_MAPS);
    long totalFiles = DataConsistencyContext.getLong(conf,
            DataConsistencyConstants.CONF_LABEL_TOTAL_NUMBER_OF_FILES);
    Path listingPath = new Path(conf.get(DataConsistencyConstants.CONF_LABEL_LISTING_FILE_PATH));
    List<InputSplit> splits = new ArrayList<InputSplit>();
    // A map count or file count of zero or less gives no splits and leaves the listing unread.
    if (numMaps <= 0 || totalFiles <= 0) {
      return splits;
    }
    // Rounds up, so at most numMaps splits result: 10 files over 3 maps gives 4 per split, splits
    // of 4, 4 and 2.
    long filesPerSplit = (totalFiles + numMaps - 1) / numMaps;
    // The listing's full length, used so the last split reaches the end of the file.
    long fileLength = listingPath.getFileSystem(conf).getFileStatus(listingPath).getLen();

    SequenceFile.Reader reader = new SequenceFile.Reader(conf, SequenceFile.Reader.file(listingPath));
    try {
      Text key = new Text();
      CopyListingFileStatus value = new CopyListingFileStatus();
      long splitStart = 0;
      long count = 0;
      // The writer syncs after every record, so each position read here is a split point that the
      // record reader resumes from.
      long position = reader.getPosition();
      while (reader.next(key, value)) {
        // A full split is closed only when another record follows, at the position before that
        // record, so no empty split is made.
        if (count == filesPerSplit) {
          splits.add(new FileSplit(listingPath, splitStart, position - splitStart, null));
          splitStart = position;
          count = 0;
        }
        count++;
        position = reader.getPosition();
      }
      if (count > 0) {
        // The final split runs to the end of the file instead of the last read position, covering
        // any bytes after the last record.
        splits.add(new FileSplit(listingPath, splitStart, fileLength - splitStart, null));
      }
    } finally {
      IOUtils.closeStream(reader);
    }
    return splits;
  }

  @Override
  public RecordReader<Text, CopyListingFileStatus> createRecordReader(InputSplit split,
          TaskAttemptContext context) {
    return new SequenceFileRecordReader<Text, CopyListingFileStatus>();
  }
}
