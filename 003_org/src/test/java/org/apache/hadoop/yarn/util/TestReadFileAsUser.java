/*
 * Checks that a ReadFileAsUser lambda, run through UserGroupInformation.doAs, reads a local file
 * through the Hadoop local file system while the current user is the one doAs was called on.
 */
package org.apache.hadoop.yarn.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedAction;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestReadFileAsUser {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The action reads the file through the file system while running as the given user.
   */
  @Test
  public void testReadsAsTheGivenUser() throws Exception {
    File file = folder.newFile("app.log");
    Files.write(file.toPath(), "container log".getBytes(StandardCharsets.UTF_8));
    Configuration conf = new Configuration();
    ReadFileAsUser read = () -> {
      try (FSDataInputStream in = FileSystem.getLocal(conf).open(new Path(file.toURI()))) {
        return UserGroupInformation.getCurrentUser().getShortUserName() + ": "
            + IOUtils.toString(in, StandardCharsets.UTF_8);
      } catch (IOException e) {
        // The PrivilegedAction that wraps execute cannot throw checked exceptions, so execute
        // cannot either, and the read's IOException is rethrown unchecked.
        throw new UncheckedIOException(e);
      }
    };
    // doAs makes alice the current user only while the action runs, so getCurrentUser inside the
    // lambda returns her.
    UserGroupInformation alice = UserGroupInformation.createRemoteUser("alice");
    // The cast selects the PrivilegedAction overload of doAs; the expected value is the short
    // name, ": ", then the file's text.
    assertEquals("alice: container log",
        alice.doAs((PrivilegedAction<String>) read::execute));
  }
}
