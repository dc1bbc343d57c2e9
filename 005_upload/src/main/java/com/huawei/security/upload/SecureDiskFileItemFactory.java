package com.huawei.security.upload;

import com.huawei.security.upload.util.ConfigurationCache;
import com.huawei.security.upload.util.LogUtils;
import com.huawei.security.upload.util.TimedDeletionFlag;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We need to override the original {@code org.apache.commons.fileupload.disk.DiskFileItemFactory}
 * class in order to make it more secure, and add a task for automatic secure delete temp file.
 * @see org.apache.commons.fileupload.disk.DiskFileItemFactory
 */
public class SecureDiskFileItemFactory extends DiskFileItemFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SecureDiskFileItemFactory.class);

    /**
     * Default temp file keep time.
     */
    private static final long DEFAULT_TEMP_KEEP_TIME = 7200000;

    /**
     * Default size threshold in bytes.
     */
    private static final int DEFAULT_THRESHOLD = 1024 * 1024;

    /**
     * Prefix of the temp file names created by this factory.
     */
    private String filePrefix = null;

    private File repository = null;

    private int sizeThreshold = 0;

    /**
     * Whether temp files are deleted by a background thread.
     */
    private boolean cleanupMechanism;

    /**
     * Delete temp file thread handle.
     */
    private DeleteTempFileThread deleteFileThread;

    public SecureDiskFileItemFactory() {
        this(DEFAULT_THRESHOLD, FileUtils.getFile(SecurityConfiguration.TEMP_FILE), "secure_upload",
            DEFAULT_TEMP_KEEP_TIME, false, DEFAULT_TEMP_KEEP_TIME,
            "UploadFileConfig.properties");
    }

    public SecureDiskFileItemFactory(SecurityConfiguration config) {
        this(config.getMaxKeepInMemory(), FileUtils.getFile(config.getTempFolder()), config.getTempFilePrefix(),
            config.getCleanMaxTime(), config.isCleanupMechanism(), config.getCleanupIntervalTime(),
            config.getPropertyFile());
    }

    public SecureDiskFileItemFactory(int sizeThreshold, File repository, String filePrefix,
        long maxKeepTime, boolean cleanupMechanism, long cleanupIntervalTime,
        String propertyFile) {
        // A zero or negative threshold is rejected before any state is set.
        if (sizeThreshold <= 0) {
            throw new IllegalArgumentException("Size of threshold must be positive number.");
        }
        
        // The repository must already exist as a directory; it is not created here.
        if (repository == null || !repository.isDirectory()) {
            throw new IllegalArgumentException("The repository config for storing temp file is null or not folder.");
        }

        if (filePrefix == null) {
            throw new IllegalArgumentException("FilePrefix can't be null.");
        }
        this.sizeThreshold = sizeThreshold;
        this.repository = repository;
        this.filePrefix = filePrefix;
        this.cleanupMechanism = cleanupMechanism;

        // The flag is looked up per property file, so factories sharing one property file start at
        // most one cleanup thread between them.
        TimedDeletionFlag timedDeletionFlag = ConfigurationCache.getCleanThread(propertyFile);
        if (this.cleanupMechanism) {
            if (!timedDeletionFlag.isStartTimed()) {
                timedDeletionFlag.setStarted(true);
                // Only the factory that flips the flag holds the thread; other factories keep a
                // null handle.
                this.deleteFileThread = new DeleteTempFileThread(maxKeepTime, cleanupIntervalTime, propertyFile);
                cleanFileBackground(this.deleteFileThread);
            }
        } else {
            // On a fresh instance the handle is still null here, so this path leaves the shared
            // flag as it is.
            if (this.deleteFileThread != null) {
                this.deleteFileThread.interrupt();
            }
        }
        // A one-off sweep of stale temp files runs on every construction, whether or not
        // background cleanup is on.
        deleteFile(maxKeepTime);
    }

    /**
     * Run the delete temp file task on a background daemon thread.
     * @param runInstance delete temp file instance.
     */
    private void cleanFileBackground(Runnable runInstance) {
        // The executor is shut down right after submitting, so it accepts nothing more but the
        // running task continues until it exits.
        ExecutorService executor = Executors.newSingleThreadExecutor(new DeleteTempFileThreadFactory());
        executor.execute(runInstance);
        executor.shutdown();
    }

    /**
     * Stop the background delete temp file task.
     */
    public void cleanUp() {
        if (this.cleanupMechanism && this.deleteFileThread != null) {
            // Does nothing when this instance did not start the thread because another factory
            // had already set the flag.
            this.deleteFileThread.interrupt();
        }
    }

    @Override
    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
        SecureDiskFileItem result = new SecureDiskFileItem(fieldName, contentType, isFormField, fileName,
            this.sizeThreshold, this.repository, this.filePrefix);
        FileCleaningTracker fct = getFileCleaningTracker();
        if (fct != null) {
            // Add it to track the temporary file.
            fct.track(result.getTempFile(), result);
        }
        return result;
    }

    private void deleteFile(final long maxKeepTime) {
        // Delete temp files with our prefix that are older than maxKeepTime.
        if (maxKeepTime <= 0) {
            return;
        }
        // Only plain files starting with the configured prefix and older than maxKeepTime are
        // chosen, so other files in the folder stay.
        final File[] deleteFiles = this.repository.listFiles((file) ->
            file.isFile() && file.getName().startsWith(filePrefix)
                && (System.currentTimeMillis() - file.lastModified()) > maxKeepTime);
        // listFiles returns null when the folder cannot be read.
        if (deleteFiles == null) {
            return;
        }
        for (File deleteFile : deleteFiles) {
            // A failed delete is logged with a cleaned name and the sweep goes on.
            if (!deleteFile.delete()) {
                LOG.error("[WSF-Upload] Delete temp file failed. filename: {}.",
                    LogUtils.cleanLog(deleteFile.getName()));
            }
        }
    }

    
    @Override
    public void setRepository(File repository) {
        this.repository = repository;
    }
    
    public void setSizeThreshold(int sizeThreshold) {
        this.sizeThreshold = sizeThreshold;
    }

    public class DeleteTempFileThread extends Thread {
        private long cleanupIntervalTime;

        private long maxKeepTime;

        private String propertyFile;

        /**
         * Set on interrupt to stop the delete loop.
         */
        private volatile boolean exit = false;

        public DeleteTempFileThread(long maxKeepTime, long cleanupIntervalTime, String propertyFile) {
            this.maxKeepTime = maxKeepTime;
            this.cleanupIntervalTime = cleanupIntervalTime;
            this.propertyFile = propertyFile;
        }

        @Override
        public void interrupt() {
            // The flag is set before the real interrupt so the loop exits even if the interrupt
            // lands outside sleep; the shared flag is cleared so a later factory may start a new
            // thread.
            exit = true;
            ConfigurationCache.getCleanThread(this.propertyFile).setStarted(false);
            super.interrupt();
            LOG.info("[WSF-Upload] DeleteTempFileThread has been interrupt.");
        }

        /**
         * The logic of delete temp file.
         */
        @Override
        public void run() {
            LOG.info("[WSF-Upload] DeleteTempFileThread has been started.");
            long threadCleanTime = System.currentTimeMillis();
            while (!exit) {
                // The first sweep happens only after a full interval has passed, e.g. with a 60000
                // ms interval, no sooner than one minute after start.
                if (System.currentTimeMillis() - threadCleanTime > cleanupIntervalTime) {
                    deleteFile(this.maxKeepTime);
                    threadCleanTime = System.currentTimeMillis();
                } else {
                    try {
                        Thread.sleep(cleanupIntervalTime);
                    } catch (InterruptedException e) {
                        LOG.error("[WSF-Upload] Thread sleep occur exception.");
                    }
                }
            }
        }
    }

    /**
     * Thread factory({@link java.util.concurrent.ThreadFactory}) to delete temp file.
     */
    static class DeleteTempFileThreadFactory implements ThreadFactory {
        private static final String NAME_PREFIX = "WSF-Upload DeleteTempFileThread ";

        private final ThreadGroup group;

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        DeleteTempFileThreadFactory() {
            SecurityManager securityManager = System.getSecurityManager();
            this.group = (securityManager != null) ? securityManager.getThreadGroup()
                : Thread.currentThread().getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(group, runnable,
                NAME_PREFIX + threadNumber.getAndIncrement(), 0);
            // Daemon so this thread never keeps the JVM alive.
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((t, e) -> LOG.error("[WSF-Upload] delete temp file thread "
                + "occur exception."));
            return thread;
        }
    }
}
