/*
 * Builds a Hadoop archive (HAR) from in-memory recovered-edit contents. Every content is appended
 * to one part file, and an index line for each file and its parent directory is collected, then
 * written to _index, followed by a _masterindex that points at the whole index. The constructor's
 * configuration supplies the HAR file system and umask, and its FileStatus supplies the owner and
 * group stamped on every entry. Any IOException or failed close deletes the whole target
 * directory, so callers get either a finished archive and true, or false.
 */
package org.apache.hadoop.hbase.wal;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.HarFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hadoop.io.IOUtils;
import org.apache.hbase.thirdparty.com.google.common.base.Charsets;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class HArchiveRecoveredEditsWriter {
    private static final Logger LOG = LoggerFactory.getLogger(HArchiveRecoveredEditsWriter.class);
    Configuration conf = null;
    private FileStatus fileStatus = null;

    public HArchiveRecoveredEditsWriter(Configuration conf, FileStatus fileStatus) {
        this.conf = conf;
        this.fileStatus = fileStatus;
    }

    /**
     * Create HAR file for recovered edits
     *
     * @param targetPath   HAR file path
     * @param contentPathMap    Stored the recovered.edit file path and corresponding content
     * @param relativeDir   Common directory for all recoverd edits
     * @return true: File creation Success, false: otherwise
     * @throws IOException
     */
    public boolean createHarFileFromMap(
            String targetPath, Map<String, byte[]> contentPathMap, String relativeDir)
            throws IOException {
        FSDataOutputStream partStream = null;
        FSDataOutputStream indexStream = null;
        FSDataOutputStream masterIndexStream = null;
        FileSystem targetFS = null;
        boolean isFailed = false;
        Path trgPath = new Path(targetPath);
        try {
            targetFS = HarFSUtils.getHARFileSystem(conf);
            List<String> indexContents = new ArrayList<>();
            // A single hash of the common directory serves as both the start and the end of the
            // one master index range written later.
            int hash = HarFileSystem.getHarHash(new Path(relativeDir));
            FsPermission perms = FSUtils.getFilePermissions(targetFS, conf, "hbase.data.umask");
            String editFileProperties = encodeProperties(fileStatus, perms);
            // Directory entries carry zero for both of the numeric fields that file entries use.
            String dirContent = encodeName(relativeDir) + " dir " + editFileProperties + " 0 0 ";
            indexContents.add(dirContent);

            String partName = "part-0";
            partStream = targetFS.create(new Path(targetPath, partName));
            for (Map.Entry<String, byte[]> entry : contentPathMap.entrySet()) {
                // The offset is read before the bytes are copied, so it marks where this content
                // starts. For example, a first entry of 100 bytes gets offset 0 and the next gets
                // offset 100.
                String indexLine = encodeName(entry.getKey()) + " file " + partName + " " + partStream.getPos() +
                        " " + entry.getValue().length + " " + editFileProperties + " ";
                IOUtils.copyBytes(new ByteArrayInputStream(entry.getValue()), partStream, 1024);
                indexContents.add(indexLine);

                // A parent directory line is added after each file line, once per map entry.
                String dirContent1 = encodeName(new Path(entry.getKey()).getParent().toString()) + " dir "
                        + editFileProperties + " 0 0 ";
                indexContents.add(dirContent1);
            }
            Path masterIndex = new Path(targetPath, "_masterindex");
            Path index = new Path(targetPath, "_index");
            indexStream = targetFS.create(index);
            masterIndexStream = targetFS.create(masterIndex);
            writeIndexFiles(hash, indexContents, indexStream, masterIndexStream);
        } catch (IOException e) {
            LOG.error("HAR files Writing failed", e);
            isFailed = true;
        } finally {
            // A close failure also counts as failure, so a part or index that was not fully
            // flushed is deleted too.
            isFailed = !closeStreams(masterIndexStream, indexStream, partStream) || isFailed;
            // targetFS stays null when getting the HAR file system threw, and then there is
            // nothing to delete.
            if (isFailed && null != targetFS) {
                if (!targetFS.delete(trgPath, true)) {
                    LOG.warn("Failed to delete the Path {}", targetPath);
                }
            }
        }
        return !isFailed;
    }

    /**
     * Attempts every non-null stream even after an earlier close throws, and returns false if any
     * close threw.
     */
    private boolean closeStreams(Closeable... streams) {
        boolean isFailed = false;
        for (Closeable c : streams) {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable e) {
                    LOG.warn("Exception in closing {}", c, e);
                    isFailed = true;
                }
            }
        }
        return !isFailed;
    }

    private static void writeIndexFiles(
            int dirPathHash,
            List<String> indexContents,
            FSDataOutputStream indexStream,
            FSDataOutputStream masterIndexStream) throws IOException {
        for (String indexLine : indexContents) {
            String towrite = indexLine + "\n";
            indexStream.write(towrite.getBytes(Charsets.UTF_8));
        }
        // The master index starts with a version line, before its range line.
        String e = "3 \n";  // version number
        masterIndexStream.write(e.getBytes(Charsets.UTF_8));
        // One range line: start hash, end hash, start offset 0, and end offset equal to the bytes
        // written to _index. For example, index lines totalling 500 bytes give "h h 0 500". This
        // must follow the index writes so that getPos covers every line.
        String masterWrite = new StringBuilder().append(dirPathHash)
                .append(" ").append(dirPathHash).append(" ").append(0).append(" ").append(indexStream.getPos())
                .append(" \n").toString();
        masterIndexStream.write(masterWrite.getBytes(Charsets.UTF_8));
    }

    /**
     * URL-encoding removes spaces, which would otherwise split a name across the space-separated
     * index fields.
     */
    private static String encodeName(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String encodeProperties(FileStatus fStatus, FsPermission perms) throws IOException {
        String userName;
        String groupName;
        userName = fStatus.getOwner();
        groupName = fStatus.getGroup();
        // User and group are encoded, and then the whole property string is encoded again, so the
        // properties form a single space-free field in each index line.
        String propStr = encodeName(System.currentTimeMillis() + " " + perms.toShort() + " "
                + encodeName(userName) + " " + encodeName(groupName));
        return propStr;
    }
}
