/*
 * At JVM shutdown, deletes the hadoop-unjar directories under hadoop.tmp.dir whose manifest marks
 * them as the Hive service. shutdownClean registers a hook with ShutdownHookManager. When the hook
 * runs, it lists the temp directory through UnJarFileFilter and fully deletes each match. The
 * filter only reads files, and every read error is logged and treated as "not a match", so such
 * directories are left in place.
 */
package org.apache.hive.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;

/**
 * Registers a shutdown hook that removes the Hive service unjar directories
 * from hadoop.tmp.dir.
 *
 */
public class PostShutdownHook {

  private static final int SHUTDOWN_HOOK_PRIORITY = 0;

  public static void shutdownClean(final Log LOG) {

    ShutdownHookManager.addShutdownHook(new Runnable() {
      @Override
      public void run() {
        // hadoop.tmp.dir comes from a freshly loaded Configuration, meaning the default and site
        // resources on the classpath, not from any configuration the caller holds.
        File tmpDir = new File(new Configuration().get("hadoop.tmp.dir"));
        if (!tmpDir.exists() || !tmpDir.isDirectory()) {
          return;
        }

        File[] unJarFiles = tmpDir.listFiles(new UnJarFileFilter(LOG));
        // listFiles returns null on an I/O error. An empty array is used instead, so the loop
        // simply does nothing.
        unJarFiles = (unJarFiles == null) ? (new File[0]) : unJarFiles;
        for (File unJarFile : unJarFiles) {
          LOG.info("delete the unjar files " + unJarFile.getName());
          // Deletion is recursive, and its result is ignored, so a directory that cannot be
          // removed is neither retried nor reported.
          FileUtil.fullyDelete(unJarFile);
        }
      }
    }, SHUTDOWN_HOOK_PRIORITY);
  }

  /**
   * get HiveService's hadoop-unjar directories based on file(META-INF/MANIFEST.MF)'s
   * Specification-Title.
   *
   */
  private static class UnJarFileFilter implements FileFilter {
    private static final String PREFIX = "hadoop-unjar";
    private static final String FILTERSTR = "Specification-Title: Hive Service";

    /**
     * The caller's log, passed in from shutdownClean and used for read and close failures.
     */
    final Log LOG;

    public UnJarFileFilter(final Log LOG) {
      this.LOG = LOG;
    }

    @Override
    public boolean accept(File path) {
      // The cheap name and type checks come first, so the manifest is only opened for directories
      // named like hadoop-unjar*.
      if (path == null || !path.isDirectory() ||
          !path.getName().startsWith(PREFIX)) {
        return false;
      }

      File mfFile = new File(path, "META-INF/MANIFEST.MF");
      if (!mfFile.exists()) {
        return false;
      }

      FileReader fr = null;
      BufferedReader bufferedreader = null;
      boolean isHiveService = false;
      try {
        fr = new FileReader(mfFile);
        bufferedreader = new BufferedReader(fr);
        String instring;
        // Every line is scanned even after a match. The result is true if any line contains the
        // Hive service title.
        while ((instring = bufferedreader.readLine()) != null) {
          if (instring.contains(FILTERSTR)) {
            isHiveService = true;
          }
        }
      } catch (FileNotFoundException fileNotFoundEx) {
        // On a read error the result stays whatever was found before the failure, false unless a
        // matching line had already been read.
        LOG.info("META-INF/MANIFEST.MF not found");
      } catch (IOException IoEx) {
        LOG.info("read META-INF/MANIFEST.MF fail");
      } finally {
        if (bufferedreader != null) {
          try {
            bufferedreader.close();
          } catch (Exception closeBrEx) {
            LOG.info("close bufferreader for MANIFEST.MF failed");
          }
        }
        if (fr != null) {
          try {
            fr.close();
          } catch (Exception closeFrEx) {
            LOG.info("close filereader for MANIFEST.MF failed");
          }
        }
      }

      return isHiveService;
    }
  }

}
