package org.apache.hadoop.hbase.wal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.HarFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PositionedReadable;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.HFileArchiveUtil;
import org.apache.hadoop.hbase.util.HarFSUtils;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.LineReader;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is utility to keep all the cache related information for HAR
 * files, to avoid loading and cleaning cache interval.
 */
@InterfaceAudience.Private
public final class HarFileCacheHelper {
    private static final Logger LOG = LoggerFactory.getLogger(HarFileCacheHelper.class);
    /**
     * Static and unsynchronized: once the HAR home is seen it is cached as true for every caller,
     * while false is rechecked on each call.
     */
    private static boolean harHomeExist = false;

    /**
     * Single shared instance; all caches live for the life of the process until cleared.
     */
    private static HarFileCacheHelper INSTANCE = new HarFileCacheHelper();

    /**
     * Stored all the data as part of HarFile, this will be loaded and stored as part of read from HAR
     * file. Once after the recovery it will be cleared.
     */
    private ConcurrentMap<String, byte[]> regionEditFile_FileContentCache = new ConcurrentHashMap<>();

    /**
     * Cache for all HAR file system, this will increase HMaster memory
     */
    private ConcurrentMap<String, HarFileSystem> harFile_HARFScache = new ConcurrentHashMap<>();

    /**
     * Cache for all dead RS, with WAL files name and its status in the file structure
     */
    private ConcurrentMap<String, FileStatus[]> deadServers_fileStatusCache = new ConcurrentHashMap<>();

    /**
     * Walfile name (deadRS) and its split files.
     *
     * Each WAL file may have many number regions splits, so removing all the files from the cache while
     * loading the cache, each file is loaded into cache and it been read from there. So there
     * is no need to reload for each time.
     */
    private ConcurrentMap<String, ConcurrentMap<String, String>> walFiles_SplitedFilesPaths = new ConcurrentHashMap<>();

    public static HarFileCacheHelper getInstance() {
        return INSTANCE;
    }

    private HarFileCacheHelper() {
    }

    /**
     * Clear all the cache files, in HArchived according to the serverName
     */
    public void clearCache(ServerName serverName) throws IOException {
        String deadServer = serverName.getServerName();
        LOG.info("Cache status before clean up \"{}\"", cacheCount());
        // remove HarFileSystem with finished recovered edits for processing from HAR files for crashed server
        harFile_HARFScache.keySet().removeIf(harFile -> harFile.contains(deadServer));
        deadServers_fileStatusCache.keySet().removeIf(deadRS -> deadRS.contains(deadServer));
        // WAL file keys are compared against the URL-encoded server name, so the name is encoded
        // the same way here.
        String walFile = URLEncoder.encode(deadServer, "UTF8");
        Set<Map.Entry<String, ConcurrentMap<String, String>>> entrySet = walFiles_SplitedFilesPaths.entrySet();
        // Edit contents are removed before the WAL map entries below, since the edit file names
        // are only reachable through that map.
        for (Map.Entry<String, ConcurrentMap<String, String>> walFile_editFiles : entrySet) {
            if (walFile_editFiles.getKey().startsWith(walFile)) {
                for (String editFileName : walFile_editFiles.getValue().values()) {
                    regionEditFile_FileContentCache.keySet().removeIf(regionEditFile -> regionEditFile.equals(editFileName));
                }
            }
        }
        walFiles_SplitedFilesPaths.keySet().removeIf(walFileName -> walFileName.contains(walFile));
        LOG.info("Cleared the cache of {}, current cache status \"{}\"", deadServer, cacheCount());
    }

    private String cacheCount() {
        StringBuilder sb = new StringBuilder();
        sb.append("harFile_HARFScache=");
        sb.append(harFile_HARFScache.size()).append(", ");
        sb.append("deadServers_fileStatusCache=");
        sb.append(deadServers_fileStatusCache.size()).append(", ");
        sb.append("walFiles_SplitedFilesPaths=");
        sb.append(walFiles_SplitedFilesPaths.size()).append(", ");
        sb.append("regionEditFile_FileContentCache=");
        sb.append(regionEditFile_FileContentCache.size());
        return sb.toString();
    }

    /**
     * Archive or delete the recovered HAR files of the given dead server, depending on configuration.
     */
    public void deleteRecoveredHARFile(Configuration conf, ServerName serverName) throws IOException {
        Path harDir = new Path(HarFSUtils.getHarHomePath(conf), serverName.getServerName());
        FileSystem fileSystem = HarFSUtils.getHARFileSystem(conf);
        if (conf.getBoolean("hbase.dead.server.archive.recovered.edits", false)) {
            Path archivePath = new Path(HFileArchiveUtil.getArchivePath(conf), "recovered_har");
            // mkdirs is tried only when the archive directory is absent; failing to make it stops
            // archiving with an error.
            if (!fileSystem.exists(archivePath) && !fileSystem.mkdirs(archivePath)) {
                throw new IOException("Could not make archive directory (" + archivePath + ") ");
            }
            if (fileSystem.exists(harDir)) {
                Path archiveDeadServer = new Path(archivePath, serverName.getServerName());
                LOG.info("Archiving the dead server HAR files, path={}", archiveDeadServer);
                // A failed rename stops archiving with an error, as the HAR files stay in place.
                if (!fileSystem.rename(harDir, archiveDeadServer)) {
                    throw new IOException("Could not move " + harDir + " to archive (" + archiveDeadServer + ") ");
                }
            } else {
                LOG.warn("Dead server HAR files not exist to archive {}", harDir);
            }
        } else {
            if (!fileSystem.delete(harDir, true)) {
                LOG.warn("Failed to delete the DeadRS {}  path={}", serverName, harDir.toString());
            } else {
                LOG.info("Deleted the HAR files for finished recovered edits to process from HAR files for crashed server {} and path={}", serverName, harDir.toString());
            }
        }
    }

    /**
     * Method to check HAR home path exist or not, In case of HAR home exit no need to
     * check again.
     */
    public boolean isHarHomeExist(Configuration conf, FileSystem harFS, Path harHomePath)
            throws IOException {
        if(!harHomeExist){
            harHomeExist = harFS.exists(harHomePath);
        }
        return harHomeExist;
    }

    public ConcurrentMap<String, ConcurrentMap<String, String>> getSplitedFilesPaths() {
        return walFiles_SplitedFilesPaths;
    }

    public ConcurrentMap<String, byte[]> getEditsPathAndContent() {
        return regionEditFile_FileContentCache;
    }

    public ConcurrentMap<String, HarFileSystem> getharFileAndHarFs() {
        return harFile_HARFScache;
    }

    public ConcurrentMap<String, FileStatus[]> getDeadServerAndFileStatus() {
        return deadServers_fileStatusCache;
    }

    /**
     * Get HAR FileSystem from cache, To avoid the creation of HAR FileSystem for every recovered
     * edit file, it will check whether the HAR file system already created, if exist use it.
     *
     * Using the harfs, avoids cloning of HARFs for every edit file in the directory,
     */
    public HarFileSystem getFSFromCache(FileSystem fs, Path harFilePath) throws IOException {
        HarFileSystem harFileSystem = harFile_HARFScache.get(harFilePath.toString());
        if (null != harFileSystem) {
            return harFileSystem;
        }
        // Double checked locking so only one HarFileSystem is initialized per HAR path, even under
        // concurrent misses.
        synchronized (harFile_HARFScache) {
            // Double checked locking
            harFileSystem = harFile_HARFScache.get(harFilePath.toString());
            if (null == harFileSystem) {
                harFileSystem = new HarFileSystem(fs);
                harFileSystem.initialize(harFilePath.toUri(), fs.getConf());
                harFile_HARFScache.put(harFilePath.toString(), harFileSystem);
            }
        }
        return harFileSystem;
    }

    /**
     * Get all the files present in dead RegionServer, This is used to get the recovered.edits WAL files.
     */
    public FileStatus[] getFileStatusFromCache(FileSystem fs, Path deadServersPath) throws IOException {
        FileStatus[] fileStatus = deadServers_fileStatusCache.get(deadServersPath.toString());
        if (null != fileStatus) {
            return fileStatus;
        }
        synchronized (deadServers_fileStatusCache) {
            fileStatus = deadServers_fileStatusCache.get(deadServersPath.toString());
            if (null == fileStatus) {
                fileStatus = FSUtils.listStatus(fs, deadServersPath);
                // if null then put empty array, to avoid unnecessary cache miss during retry
                if (fileStatus == null) {
                    // A null listing is stored as an empty array so retries hit the cache, but
                    // this call still returns null to the caller.
                    deadServers_fileStatusCache.put(deadServersPath.toString(), new FileStatus[0]);
                } else {
                    deadServers_fileStatusCache.put(deadServersPath.toString(), fileStatus);
                }
            }
        }
        return fileStatus;
    }

    /**
     * Get the DataStream for particular edit file either from cache or read from HAR.
     * <p>
     * This will avoid the reading of same amount of data from HAR part file stream for recovered edit files
     * which are belongs to same regionserver.
     * <p>
     * All the split files,it will check any other split file of this regionserver hits the cache, if it hits
     * loads from cache and all other files present in cache will be removed from cache, while loading the
     * file stream.
     */
    public synchronized FSDataInputStream getFileStreamFromCache(Configuration conf, String harFilePath, String editFileName) throws IOException {
        // The HAR name is the last path component before the HAR suffix; it keys the map of region
        // to edit file built while reading.
        String harName = new Path(harFilePath.split("\\" + WALSplitUtil.getHARfileSuffix())[0]).getName();
        Map<String, String> region_EditFileNameMap = getSplitedFilesPaths().get(harName);
        // Once a HAR has been read, each region's edit is served from memory and removed as it is
        // consumed; a region not (or no longer) in the map is read from the HAR.
        if (null != region_EditFileNameMap
            && region_EditFileNameMap.containsKey(new Path(editFileName).getParent().getParent().getName())) {
            return getDataFromWalWriteCache(harFilePath, editFileName, harName, region_EditFileNameMap);
        }
        LOG.info("Loaded HAR file data from HArchiveFile part data path={}", new Path(harFilePath + editFileName));
        // A miss reads the whole HAR and caches every region edit in it, not just the requested
        // one.
        if (!regionEditFile_FileContentCache.containsKey(editFileName)) {
            readHarFileAndCacheAllRegionEdits(conf, harFilePath);
        }
        return new FSDataInputStream(new ByteArrayFSInputStream(regionEditFile_FileContentCache.get(editFileName)));
    }

    /**
     * Read the content of HAR fie and populate the edit file content cache
     *
     * @throws IOException
     */
    private void readHarFileAndCacheAllRegionEdits(Configuration conf, String harFile) throws IOException {
        FSDataInputStream indexStream = null;
        FSDataInputStream partStream = null;
        LineReader lineReader = null;
        /**
         * Stored the har file part files like part-0, part-1... and its content
         */
        ConcurrentMap<String, byte[]> harsPartFile_PartDataCache = new ConcurrentHashMap<>();
        try {
            LOG.info("HArchive is started loading into cache for HAR File={}", harFile);
            long startTime = EnvironmentEdgeManager.currentTime();
            FileSystem harFileSystem = HarFSUtils.getHARFileSystem(conf);
            Path p = new Path(harFile);
            URI uri = p.toUri();
            // The raw authority of a har URI holds the underlying scheme and host joined by a
            // dash; replacing the first dash rebuilds the underlying path.
            String harFilePath = uri.getRawAuthority().replaceFirst("-", "://") + uri.getPath();
            Path indexPath = new Path(harFilePath + "/_index");
            FileStatus indexStatus = harFileSystem.getFileStatus(indexPath);
            long indexSize = indexStatus.getLen();
            indexStream = harFileSystem.open(indexStatus);
            long read = 0;
            String walFileName = p.getName().split("\\" + WALSplitUtil.getHARfileSuffix())[0];
            ConcurrentHashMap<String, String> rID_editFile = new ConcurrentHashMap<>();
            // The region map is registered before parsing, so concurrent readers can see it filled
            // in gradually.
            walFiles_SplitedFilesPaths.put(walFileName, rID_editFile);
            lineReader = new LineReader(indexStream);
            Text line = new Text();
            // Each index line has the form "name file part offset length props"; dir lines are
            // skipped by the checks below.
            while (read < indexSize) {
                read = lineReader.readLine(line);
                if (read == 0) {
                    break;
                }
                String[] contents = line.toString().split(" ");
                if (contents.length > 4 && "file".equals(contents[1])) {
                    String partName = contents[2].trim();
                    String relativeToHarFilePAth = decodeString(contents[0].trim());
                    // Offsets and sizes are parsed as int, so a part file larger than
                    // Integer.MAX_VALUE bytes cannot be addressed.
                    int offset = Integer.parseInt(contents[3]);
                    int size = Integer.parseInt(contents[4]);
                    String partKey = harFilePath + "/" + partName;
                    // Each part file is read into memory once per call and sliced for every entry
                    // that points into it.
                    if (null == harsPartFile_PartDataCache.get(partKey)) {
                        // Cached under partKey=har path + part-*
                        FileStatus partStatus = harFileSystem.getFileStatus(new Path(partKey));
                        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream((int)partStatus.getLen());
                        partStream = harFileSystem.open(partStatus);
                        IOUtils.copyBytes(partStream, byteArrayOut, 10240);
                        partStream.close();
                        harsPartFile_PartDataCache.put(partKey, byteArrayOut.toByteArray());
                    }
                    byte[] partCache = harsPartFile_PartDataCache.get(partKey);
                    ByteArrayFSInputStream byteArrayInputStream = new ByteArrayFSInputStream(partCache);
                    byte[] fileContent = new byte[size];
                    byteArrayInputStream.readFully(offset, fileContent);
                    regionEditFile_FileContentCache.put(relativeToHarFilePAth, fileContent);
                    // The key is the region directory name, two levels above the edit file.
                    rID_editFile.put(new Path(relativeToHarFilePAth).getParent().getParent().getName(), relativeToHarFilePAth);
                }
            }
            // clean up har cache
            harsPartFile_PartDataCache.keySet().removeIf(harsPartFile -> harsPartFile.startsWith(harFilePath));
            long time = EnvironmentEdgeManager.currentTime() - startTime;
            LOG.info("HArchive is Finished loading into cache for HAR File={} in {} ms", harFilePath, time);
        } catch (IOException e) {
            throw new IOException("Failed to read the HAR content " + harFile, e);
        } finally {
            IOUtils.closeStreams(indexStream, partStream, lineReader);
        }
    }

    private FSDataInputStream getDataFromWalWriteCache(String harFilePath, String editFileName, String harName, Map<String, String> region_EditFileNameMap) {
        String regionID = new Path(editFileName).getParent().getParent().getName();
        // Removing from both maps means each edit is served from memory once; a second request for
        // it reads the HAR again.
        byte[] bs = getEditsPathAndContent().remove(region_EditFileNameMap.remove(regionID));
        // When the last region edit of a HAR has been served, its entry is dropped so a later
        // request reloads from the HAR.
        if(region_EditFileNameMap.isEmpty()) {
            getSplitedFilesPaths().remove(harName);
        }
        LOG.info("Loaded HAR file data from local cache path={}", new Path(harFilePath + editFileName));
        return new FSDataInputStream(new ByteArrayFSInputStream(bs));
    }


    private static String decodeString(String str) throws UnsupportedEncodingException {
        return URLDecoder.decode(str, "UTF-8");
    }


    /**
     * ByteArrayInputStream provided by default doesn't support Seekable and positioned readers, which
     * will be used to get the data from the byte[]
     */
    public class ByteArrayFSInputStream extends ByteArrayInputStream implements Seekable, PositionedReadable {

        ByteArrayFSInputStream(byte[] byteArrayInputStream) {
            super(byteArrayInputStream);
        }

        public int getSize() {
            return this.count;
        }

        @Override
        public int read(long position, byte[] buffer, int offset, int length) throws IOException {
            // This positioned read moves the stream's own position, unlike the readFully variants,
            // which read from a copy.
            super.reset();
            super.skip(position);
            return super.read(buffer, offset, length);
        }

        @Override
        public void readFully(long position, byte[] buffer, int offset, int length) throws IOException {
            ByteArrayInputStream copy = new ByteArrayInputStream(this.buf);
            copy.skip(position);
            copy.read(buffer, offset, length);
        }

        @Override
        public void readFully(long position, byte[] buffer) throws IOException {
            ByteArrayInputStream copy = new ByteArrayInputStream(this.buf);
            copy.skip(position);
            copy.read(buffer);
        }

        @Override
        public void seek(long pos) throws IOException {
            // reset returns to the mark, which is 0 unless mark was called, so skip then counts
            // from the start.
            super.reset();
            super.skip(pos);
        }

        @Override
        public long getPos() throws IOException {
            return this.pos;
        }

        @Override
        public boolean seekToNewSource(long targetPos) throws IOException {
            // A byte array has one source; this seeks and reports success.
            seek(targetPos);
            return true;
        }
    }
}
