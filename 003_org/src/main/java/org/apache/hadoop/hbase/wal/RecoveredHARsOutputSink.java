/*
 * Gathers the recovered edits produced while splitting one WAL in memory and packs them into a
 * single HAR archive, instead of leaving them as separate files. For each region writer,
 * closeRecoveredEditsWriter flushes the writer's in-memory stream and records its bytes under the
 * root-relative path of the completed edits file. close then finishes the writer threads and
 * writers. If both succeed and something was captured, createHARFile builds the archive under a
 * .tmp directory and renames it into place. The two maps are filled per writer and read only at
 * the end of close.
 */
package org.apache.hadoop.hbase.wal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.regionserver.wal.ProtobufLogWriter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
class RecoveredHARsOutputSink extends RecoveredEditsOutputSink {
  private static final Logger LOG = LoggerFactory.getLogger(RecoveredHARsOutputSink.class);
  private final WALSplitter walSplitter;
  private final HarFileCacheHelper harFileCacheHelper = HarFileCacheHelper.getInstance();

  /**
   * Root-relative edits file path mapped to that file's serialized bytes; these become the archive
   * entries and, for a local WAL, are also copied into HarFileCacheHelper.
   */
  private ConcurrentMap<String, byte[]> regionEditFile_FileContentCache =
      new ConcurrentHashMap<String, byte[]>();
  /**
   * Encoded region name mapped to its root-relative edits path; a second put for the same region
   * replaces the earlier path.
   */
  private ConcurrentMap<String, String> region_regionEditFile =
      new ConcurrentHashMap<String, String>();

  public RecoveredHARsOutputSink(WALSplitter walSplitter, WALSplitter.PipelineController controller,
      EntryBuffers entryBuffers, int numWriters) {
    super(walSplitter, controller, entryBuffers, numWriters);
    this.walSplitter = walSplitter;
  }

  @Override
  public List<Path> close() throws IOException {
    boolean isSuccessful = true;
    try {
      isSuccessful = finishWriterThreads(false);
    } finally {
      // Runs in finally so writers are closed even when the writer threads fail; the &= keeps any
      // earlier false.
      isSuccessful &= closeWriters();
    }

    String walFileName = walSplitter.getFileBeingSplit().getPath().getName();

    // A failed close or an empty cache skips archiving, and the same warning is logged in both
    // cases.
    if (isSuccessful && !regionEditFile_FileContentCache.isEmpty()) {
      long startTime = EnvironmentEdgeManager.currentTime();
      String msg = "HAR file creating for WAL File=" + walFileName;
      LOG.info(msg);
      updateStatusWithMsg(msg);
      createHARFile();
      // Cache the split results only when the WAL belongs to this region server
      String hostAndPort = null;
      if (null != walSplitter.rsServices) {
        hostAndPort = walSplitter.rsServices.getServerName().getAddress().toString();
      }
      // WAL names are URL-encoded server names, so "rs1%2C16020%2C123" decodes to "rs1,16020,123"
      // and yields "rs1:16020". This is compared case-insensitively with this server's address.
      String[] walFileParts = URLDecoder.decode(walFileName, "UTF-8").split(",");
      String walFilehostAndPort = walFileParts[0].trim() + ":" + walFileParts[1].trim();
      if(null!= hostAndPort && hostAndPort.equalsIgnoreCase(walFilehostAndPort)) {
        harFileCacheHelper.getSplitedFilesPaths().put(walFileName, region_regionEditFile);
        harFileCacheHelper.getEditsPathAndContent().putAll(regionEditFile_FileContentCache);
      }
      long time = EnvironmentEdgeManager.currentTime() - startTime;
      String finishMsg = "HAR file is finished for WAL File=" + walFileName + " in " + time + " ms";
      LOG.info(finishMsg);
      updateStatusWithMsg(finishMsg);
    } else {
      String msg = "HAR file not written as there is no recovered edits for WAL File=" + walFileName;
      LOG.warn(msg);
      updateStatusWithMsg(msg);
    }

    // Callers get the split paths only on success, otherwise null.
    return isSuccessful ? splits : null;
  }

  /*
   * Creates HAR File from the cached recovered edits content
   */
  private void createHARFile() throws IOException {
    Path path = walSplitter.getFileBeingSplit().getPath(); 
    String walFileName = path.getName();
    // The dead server's name is the parent directory name without "-splitting", e.g.
    // "rs1,16020,123-splitting" gives "rs1,16020,123".
    String deadRS = path.getParent().getName().split("-splitting")[0];
    String harFolder = HarFSUtils.getHarHomePath(walSplitter.conf).toString();
    Path harDir = new Path(harFolder, deadRS);
    // The archive is written under harDir/.tmp and then renamed, so the final path appears only
    // once the archive is complete.
    Path walFileTempHar =
        new Path(new Path(harDir, ".tmp"), walFileName + WALSplitUtil.getHARfileSuffix());
    Path walFileHar = new Path(harDir, walFileName + WALSplitUtil.getHARfileSuffix());

    FileSystem harFileSystem = HarFSUtils.getHARFileSystem(walSplitter.conf);
    if(harFileSystem.exists(walFileTempHar)) { // If same HAR already exists, deleting it so that same HAR can be rewritten
      harFileSystem.delete(walFileTempHar, true);
    }
    
    // Create the temporary HAR directory, with restricted permissions when security is enabled
    boolean isSecurityEnabled =
        "kerberos".equalsIgnoreCase(walSplitter.conf
            .get("hbase.security.authentication"));
    // The "hbase.har.dir.perms" value, default 700, is applied only when authentication is
    // kerberos.
    FsPermission secureHARSubDirPerms =
        new FsPermission(walSplitter.conf.get("hbase.har.dir.perms", "700"));
    if (isSecurityEnabled) {
      if (!harFileSystem.exists(walFileTempHar) && !harFileSystem.mkdirs(walFileTempHar, secureHARSubDirPerms)) {
        String errorMsg = "HBase directory '" + walFileTempHar + "' creation failure.";
        updateStatusWithMsg(errorMsg);
        throw new IOException(errorMsg);
      }
    }
    
    // Covers the non-kerberos case; after a secure mkdirs, the exists check makes this a no-op.
    if (!harFileSystem.exists(walFileTempHar) && !harFileSystem.mkdirs(walFileTempHar)) {
      String errorMsg = "HBase directory '" + walFileTempHar + "' creation failure.";
      updateStatusWithMsg(errorMsg);
      throw new IOException(errorMsg);
    }

    // Every cached entry is written into the temporary archive under the "/data" prefix.
    HArchiveRecoveredEditsWriter har = new HArchiveRecoveredEditsWriter(walSplitter.conf, walSplitter.getFileBeingSplit()); 
    boolean isHarFileCreated =
        har.createHarFileFromMap(walFileTempHar.toString(), regionEditFile_FileContentCache,
          "/data");
    if (isHarFileCreated) {
      // An archive from an earlier split of the same WAL is removed so the rename has a free
      // target.
      if (harFileSystem.exists(walFileHar)) {
        harFileSystem.delete(walFileHar, true);
      }
      isHarFileCreated = harFileSystem.rename(walFileTempHar, walFileHar);
      String msg =
          "HAR file is created successful and moved HAR file from " + walFileTempHar + " to "
              + walFileHar;
      LOG.info(msg);
      updateStatusWithMsg(msg);
    }

    // Either a failed archive build or a failed rename ends in an IOException.
    if (!isHarFileCreated) {
      String errorMsg = "HAR file creation failed";
      updateStatusWithMsg("HAR file creation failed");
      throw new IOException("HAR file creation failed");
    }
  }

  @Override
  public Path closeRecoveredEditsWriter(RecoveredEditsWriter editsWriter, List<IOException> thrown)
      throws IOException {
    FSDataOutputStream nextHdfsOut = null;
    byte[] walcontent = null;
    try {
      // Only ProtobufLogWriter output is captured. Its wrapped stream is read as a
      // ByteArrayOutputStream, so flushing first makes toByteArray hold every edit written.
      if (editsWriter.writer instanceof ProtobufLogWriter) {
        nextHdfsOut = ((ProtobufLogWriter) editsWriter.writer).getStream();
        nextHdfsOut.flush();
        ByteArrayOutputStream wrappedStream =
            (ByteArrayOutputStream) nextHdfsOut.getWrappedStream();
        walcontent = wrappedStream.toByteArray();
      }
    } catch (IOException ioe) {
      String errorMsg = "Could not close recovered edits at " + editsWriter.path;
      LOG.error(errorMsg, ioe);
      updateStatusWithMsg(errorMsg);
      thrown.add(ioe);
      return null;
    } finally {
      // The stream is closed whether or not capturing the bytes failed.
      if (nextHdfsOut != null)
        nextHdfsOut.close();
    }

    String msg =
          "Closed recovered edits writer path=" + editsWriter.path + ", wrote " + editsWriter.editsWritten
              + " edits, skipped " + editsWriter.editsSkipped + " edits in "
              + (editsWriter.nanosSpent / 1000 / 1000) + " ms";
    LOG.info(msg);
    updateStatusWithMsg(msg);
    
    // The completed file name encodes the region's highest sequence id seen, taken from
    // regionMaximumEditLogSeqNum.
    Path dst =
        WALSplitUtil.getCompletedRecoveredEditsFilePath(editsWriter.path,
          regionMaximumEditLogSeqNum.get(Bytes.toString(editsWriter.encodedRegionName)).longValue());
    
    // Regions with zero written edits or no captured bytes are left out of both maps, so they get
    // no archive entry.
    if (editsWriter.editsWritten != 0 && walcontent != null && walcontent.length > 0) {
      Path filePath = new Path(dst.toUri().getPath());
      // Scheme and authority are dropped and the path is made relative to the HBase root; the same
      // key is used in both maps.
      Path relPathToRoot = HarFSUtils.relPathToRoot(filePath, FSUtils.getRootDir(walSplitter.conf));
      region_regionEditFile.put(Bytes.toString(editsWriter.encodedRegionName),
        relPathToRoot.toString());
      regionEditFile_FileContentCache.put(relPathToRoot.toString(), walcontent);
    }

    try {
      // Close failures are added to thrown and give null instead of propagating, which matches the
      // capture error path above.
      if (editsWriter.writer != null) {
        editsWriter.writer.close();
      }
      return dst;
    } catch (IOException ioe) {
      String errorMsg = "Could not close recovered edits at " + editsWriter.path;
      LOG.error(errorMsg, ioe);
      updateStatusWithMsg(errorMsg);
      thrown.add(ioe);
      return null;
    }
  }
}
