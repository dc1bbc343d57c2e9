package org.apache.hadoop.yarn.logaggregation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.logaggregation.filecontroller.LogAggregationFileController;

/**
 * Holds only static helpers, so no instance state is shared between calls.
 */
public final class LogArchiveUtils {

    /**
     * The filter in getFileContext compares the controller name with this value, so TFile archives
     * can be matched by the shape of their name instead of by the ".har" suffix.
     */
    public static final String TFILE_CONTROLLER_NAME = "TFile";

    /**
     * A private constructor means the class cannot be instantiated.
     */
    private LogArchiveUtils() {}

    /**
     * Return the remote application directory log.
     *  We first verify if log file exists in remote dir.
     *  If it does not exist, the archived HAR files are searched for the application directory.
     */
    public static RemoteIterator<FileStatus> getNodeFiledir(Configuration conf, ApplicationId appId, String appOwner,
        LogAggregationFileController fileController) throws IOException {
        RemoteIterator<FileStatus> nodeFiles = null;
        Path remoteAppLogDir = LogAggregationUtils.getRemoteAppLogDir(conf, appId, appOwner);
        // Qualifying against the default FileContext resolves the relative or scheme-less path on
        // the configured default file system before the existence check.
        Path qualifiedLogDir = FileContext.getFileContext(conf).makeQualified(remoteAppLogDir);
        if (FileContext.getFileContext(conf).util().exists(qualifiedLogDir)) {
            nodeFiles = LogAggregationUtils.getRemoteNodeFileDir(conf, appId, appOwner);
        } else {
            // The archive fallback returns null, not an empty iterator, when no archive holds the
            // application, so callers must handle null.
            nodeFiles = getRemoteNodeFileDir(conf, appId, appOwner, fileController);
        }
        return nodeFiles;
    }

    /**
     * Same as the overload above, except that the live directory is built from the given root and
     * suffix; the archive fallback still uses the controller's own archived directory and suffix.
     */
    public static RemoteIterator<FileStatus> getNodeFiledir(Configuration conf, ApplicationId appId, String appOwner,
        Path remoteRootLogDir, String suffix, LogAggregationFileController fileController) throws IOException {
        RemoteIterator<FileStatus> nodeFiles = null;
        Path remoteAppLogDir = LogAggregationUtils.getRemoteAppLogDir(conf, appId, appOwner, remoteRootLogDir, suffix);
        Path qualifiedLogDir = FileContext.getFileContext(conf).makeQualified(remoteAppLogDir);
        if (FileContext.getFileContext(conf).util().exists(qualifiedLogDir)) {
            nodeFiles = LogAggregationUtils.getRemoteNodeFileDir(conf, appId, appOwner, remoteRootLogDir, suffix);
        } else {
            nodeFiles = getRemoteNodeFileDir(conf, appId, appOwner, fileController);
        }
        return nodeFiles;
    }

    /**
     * check whether application log in the archived fold
     * @return the controller name if found, otherwise null
     */
    public static String checkAppDirInArchiveDir(Configuration conf, ApplicationId appId, String appOwner,
        LogAggregationFileController fileController) throws IOException {
        // remoteAppDir is overwritten for each candidate archive; only the existence check decides
        // whether it counts.
        Path remoteAppDir = null, archiveLogDir;
        archiveLogDir = fileController.getArchivedLogDir();
        String controllerName = fileController.getContollerName();
        FileStatus[] files = getFileContext(conf, archiveLogDir, controllerName);

        for (FileStatus file : files) {
            String[] edges = null;
            edges = file.getPath().getName().split("-");
            /*Firstly,check the format is right, TFILE has special archive file name format
             * Also, will verify the application id */
            if (edges.length >= 2 && appId.toString().compareTo(edges[0]) >= 0
                && appId.toString().compareTo(edges[1]) <= 0) {
                remoteAppDir = getPath(conf, appId, appOwner, fileController, file);
                // The FileContext is taken from the har URI so the check runs through the HAR file
                // system rather than the default one.
                if (FileContext.getFileContext(remoteAppDir.toUri()).util().exists(remoteAppDir)) {
                    return controllerName;
                }
            }
        }
        return null;
    }

    /**
     * get the HARfile appLogDir path
     */
    private static Path getPath(Configuration conf, ApplicationId appId, String appOwner,
        LogAggregationFileController fileController, FileStatus file) throws IOException {
        // convert scheme from hdfs to har
        Path harPath = new Path("har://" + file.getPath().toUri().getPath());
        // Qualifying through the file system resolved for the har scheme fills in the parts of the
        // URI that the bare path lacks.
        harPath = harPath.getFileSystem(conf).makeQualified(harPath);
        // get the file path and file name
        Path remoteAppDir = LogAggregationUtils.getRemoteAppLogDir(harPath, appId, appOwner,
            fileController.getRemoteRootLogDirSuffix());
        return remoteAppDir;
    }

    /**
     * Lists the node files of the application found inside the archived HAR files, or null if none.
     */
    public static RemoteIterator<FileStatus> getRemoteNodeFileDir(Configuration conf, ApplicationId appId,
        String appOwner, LogAggregationFileController fileController) throws IOException {
        Path remoteAppDir = null, archiveLogDir;
        archiveLogDir = fileController.getArchivedLogDir();
        String controllerName = fileController.getContollerName();

        // The set collapses duplicate directory paths found in more than one matching archive.
        Set<Path> remoteDirSet = new HashSet<Path>();
        FileStatus[] files = getFileContext(conf, archiveLogDir, controllerName);
        for (FileStatus file : files) {
            String[] edges = null;
            edges = file.getPath().getName().split("-");
            /*Firstly,check the format is right, TFILE has special archive file name format
             * Also, will verify the application id */
            if (edges.length >= 2 && appId.toString().compareTo(edges[0]) >= 0
                && appId.toString().compareTo(edges[1]) <= 0) {
                remoteAppDir = getPath(conf, appId, appOwner, fileController, file);
                if (FileContext.getFileContext(remoteAppDir.toUri()).util().exists(remoteAppDir)) {
                    remoteDirSet.add(remoteAppDir);
                }
            }
        }
        // Only one directory is listed even when several archives match, and HashSet order does
        // not fix which one it is.
        Iterator<Path> paths = remoteDirSet.iterator();
        if (paths.hasNext()) {
            remoteAppDir = paths.next();
            Path qualifiedLogDir = FileContext.getFileContext(conf).makeQualified(remoteAppDir);
            // This is the iterator form of listStatus, returned lazily; the list-based
            // getNodeFileList uses util().listStatus instead.
            return FileContext.getFileContext(qualifiedLogDir.toUri(), conf).listStatus(remoteAppDir);

        } else
            return null;
    }

    public static List<FileStatus> getRemoteNodeFileList(Configuration conf, ApplicationId appId, String appOwner,
        Path remoteRootLogDir, String suffix, LogAggregationFileController fileController) throws IOException {
        // This empty list is always replaced by one branch below, so the method may still return
        // null from the archive fallback.
        List<FileStatus> nodeFiles = new ArrayList<>();
        Path qualifiedLogDir = null;
        Path remoteAppLogDir = LogAggregationUtils.getRemoteAppLogDir(conf, appId, appOwner, remoteRootLogDir, suffix);
        qualifiedLogDir = FileContext.getFileContext(conf).makeQualified(remoteAppLogDir);
        if (FileContext.getFileContext(conf).util().exists(qualifiedLogDir)) {
            nodeFiles = LogAggregationUtils.getRemoteNodeFileList(conf, appId, appOwner, remoteRootLogDir, suffix);
        } else {
            nodeFiles = getNodeFileList(conf, appId, appOwner, fileController);
        }
        return nodeFiles;
    }

    public static List<FileStatus> getNodeFileList(Configuration conf, ApplicationId appId, String appOwner,
        LogAggregationFileController fileController) throws IOException {
        Path remoteAppDir = null, archiveLogDir;
        archiveLogDir = fileController.getArchivedLogDir();
        String controllerName = fileController.getContollerName();

        List<FileStatus> nodeFiles = new ArrayList<>();
        FileStatus[] files = getFileContext(conf, archiveLogDir, controllerName);
        // The flag separates a found but empty archived directory, which yields an empty list,
        // from no match at all, which yields null.
        boolean dirExit = false;
        for (FileStatus file : files) {
            String[] edges = file.getPath().getName().split("-");
            /*Firstly,check the format is right, TFILE has special archive file name format
             * Also, will verify the application id */
            if (edges.length >= 2 && appId.toString().compareTo(edges[0]) >= 0
                && appId.toString().compareTo(edges[1]) <= 0) {
                remoteAppDir = getPath(conf, appId, appOwner, fileController, file);
                if (FileContext.getFileContext(remoteAppDir.toUri()).util().exists(remoteAppDir)) {
                    Path qualifiedLogDir2 = FileContext.getFileContext(conf).makeQualified(remoteAppDir);
                    nodeFiles.addAll(
                        Arrays.asList(FileContext.getFileContext(qualifiedLogDir2.toUri(), conf).util().listStatus(remoteAppDir)));
                    dirExit = true;
                    // The search stops at the first archive that contains the directory, so later
                    // matching archives are not merged in.
                    break;
                }
            }
        }
        if(dirExit)
            return nodeFiles;
        else
            return null;
    }

    private static FileStatus[] getFileContext(Configuration conf, Path archiveLogDir, final String controllerName)
        throws AccessControlException, FileNotFoundException, UnsupportedFileSystemException, IOException {
        // Lists only the direct entries of the archive directory through the filter; a missing
        // directory surfaces as the declared FileNotFoundException.
        return FileContext.getFileContext(conf).util().listStatus(archiveLogDir, new PathFilter() {
            @Override
            public boolean accept(Path path) {
                // An entry is accepted when its name ends with the controller name plus ".har",
                // or, for TFile only, when it has fewer than four dash-separated parts;
                // "a-b-TFile.har" passes both tests, while for TFile "a-b-c-d" has four parts and
                // is rejected.
                return path.getName().endsWith(controllerName + ".har")
                    || (controllerName.equals(TFILE_CONTROLLER_NAME) && path.getName().split("-").length < 4);
            }
        });
    }
}
