/*
 * Tests Hive common utilities: ApplicationUtils parsing application ids and mapping job ids to
 * them, HDFSUtils creating, reading, checking and removing files on the local file system,
 * PostShutdownHook deleting unjar folders when a JVM exits, and HiveVersionInfo reporting fixed
 * version strings. The shutdown test starts this class's main in a child JVM so the hook runs on a
 * real exit. The other tests run in-process and share only the temporary folder rule.
 */
package org.apache.hive.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HiveCommonUtilsTest {
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  /** Started in its own JVM: registers the hook, then exits so that the hook runs. */
  public static void main(String[] args) {
    PostShutdownHook.shutdownClean(LogFactory.getLog(HiveCommonUtilsTest.class));
  }

  @Test
  public void parsesAndMapsApplicationAndJobIds() {
    // The timestamp and the sequence are parsed from the id, so 0007 becomes 7.
    assertEquals(ApplicationId.newInstance(1582372475000L, 7),
        ApplicationUtils.createApplicationID("application_1582372475000_0007"));
    // A job_ prefix is swapped for application_ and the numbers are kept as written.
    assertEquals("application_1582372475000_0007",
        ApplicationUtils.normalizedJobID("job_1582372475000_0007"));
    // An id already in application form comes back unchanged, even with an unpadded sequence.
    assertEquals("application_1_2", ApplicationUtils.normalizedJobID("application_1_2"));

    // A missing sequence, a non-numeric timestamp or a blank string each gives null rather than an
    // exception.
    assertNull(ApplicationUtils.createApplicationID("application_1582372475000"));
    assertNull(ApplicationUtils.createApplicationID("application_x_0007"));
    assertNull(ApplicationUtils.createApplicationID(" "));
    // A prefix other than job_ or application_ also gives null.
    assertNull(ApplicationUtils.normalizedJobID("task_1_2"));
  }

  @Test
  public void writesReadsChecksAndRemovesFiles() throws Exception {
    Configuration conf = new Configuration();
    conf.set("fs.defaultFS", "file:///");
    String dir = new File(tmp.getRoot(), "keys").getPath();
    String key = dir + "/secret.key";
    byte[] data = "secret-key".getBytes(StandardCharsets.UTF_8);

    assertTrue(HDFSUtils.mkdir(dir, conf, true));
    HDFSUtils.createHDFSFile(key, data, conf, true);
    assertTrue(HDFSUtils.exist(key, conf));
    assertArrayEquals(data, HDFSUtils.readSecretKeyFile(key, conf));

    // After removeDir, reading the gone key file returns null instead of throwing.
    assertTrue(HDFSUtils.removeDir(dir, true, conf));
    assertFalse(HDFSUtils.exist(key, conf));
    assertNull(HDFSUtils.readSecretKeyFile(key, conf));
  }

  @Test
  public void shutdownRemovesHiveServiceUnjarFolders() throws Exception {
    // Serves as hadoop.tmp.dir for the child JVM. Only the first of the three folders has both the
    // hadoop-unjar name and a Hive Service title, so only it should be removed.
    File hadoopTmp = tmp.newFolder("hadoop-tmp");
    File hive = unjarFolder(hadoopTmp, "hadoop-unjar1", "Specification-Title: Hive Service");
    File other = unjarFolder(hadoopTmp, "hadoop-unjar2", "Specification-Title: Hadoop MapReduce");
    File named = unjarFolder(hadoopTmp, "unjar3", "Specification-Title: Hive Service");

    File confDir = tmp.newFolder("conf");
    Configuration site = new Configuration(false);
    site.set("hadoop.tmp.dir", hadoopTmp.getPath());
    // core-site.xml goes into a folder placed first on the child's classpath, so the child's
    // Configuration sees this hadoop.tmp.dir.
    try (OutputStream out = new FileOutputStream(new File(confDir, "core-site.xml"))) {
      site.writeXml(out);
    }
    String cp = confDir + File.pathSeparator + System.getProperty("java.class.path");
    // inheritIO shows the child's output in the test log. waitFor blocks until the child exits,
    // and status 0 means main returned normally.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
        HiveCommonUtilsTest.class.getName()).inheritIO().start();
    assertEquals(0, p.waitFor());

    // hive matches on both name and title, other fails on its title, and named fails on its folder
    // name.
    assertFalse(hive.exists());
    assertTrue(other.exists());
    assertTrue(named.exists());
  }

  /**
   * Builds an unpacked-jar layout, META-INF/MANIFEST.MF holding a version line and the given title
   * line. mkdirs returns false for a folder that already exists, so reusing a name fails here.
   */
  private static File unjarFolder(File parent, String name, String title) throws Exception {
    File folder = new File(parent, name);
    File metaInf = new File(folder, "META-INF");
    assertTrue(metaInf.mkdirs());
    Files.write(new File(metaInf, "MANIFEST.MF").toPath(),
        ("Manifest-Version: 1.0\n" + title + "\n").getBytes(StandardCharsets.UTF_8));
    return folder;
  }

  @Test
  public void reportsTheStampedVersion() {
    // The expected strings are fixed; here the short version is the part before the first hyphen.
    assertEquals("3.1.0-mrs-2.0", HiveVersionInfo.getVersion());
    assertEquals("3.1.0", HiveVersionInfo.getShortVersion());
    assertEquals("61537d8514e69fda090af02a5eae2384b5870bd6", HiveVersionInfo.getRevision());
  }
}
