/*
 * Thin static wrappers over the Hadoop FileSystem API for renaming, checking existence, creating
 * and removing directories, and writing and reading small key files. Each call obtains the
 * FileSystem through FileSystem.get(conf), which hands back a cached, shared instance, so none of
 * these methods close it. Only the streams they open are closed.
 */
package org.apache.hive.common.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * HDFS的工具类
 *
 */
public class HDFSUtils {

	/**
	 *  重命名
	 *
	 * @throws IOException
	 */
  public static boolean rename(String src, String dst, Configuration conf)
      throws IOException {
    FileSystem fs = FileSystem.get(conf);
    return fs.rename(new Path(src), new Path(dst));
  }

  /**
   * 判断hdfs上文件夹或文件是否存在
   *
   */
  public static boolean exist(String dir, Configuration conf)
      throws IOException {
    FileSystem fs = FileSystem.get(conf);
    return fs.exists(new Path(dir));
  }

  /**
   * 创建目录
   *
   */
  public static void mkdir(String dir, Configuration conf)
      throws IOException {
    FileSystem fs = FileSystem.get(conf);
    // mkdirs also creates any missing parent directories. Its boolean result is discarded here.
    fs.mkdirs(new Path(dir));
  }

  /**
   * With inheritPerms, only the leaf directory receives its parent's permission, and only when
   * mkdirs reports success. Any intermediate directories created along the way keep their default
   * permission.
   */
  public static boolean mkdir(String dir, Configuration conf, boolean inheritPerms)
      throws IOException {
    FileSystem fs = FileSystem.get(conf);
    // make the path
    Path f = new Path(dir);
    boolean success = fs.mkdirs(f);
    if (success && inheritPerms) {
      // inherit the permission of the parent directory
      fs.setPermission(f, fs.getFileStatus(f.getParent()).getPermission());
      return true;
    } else {
      return success;
    }
  }

  /**
   * 删除目录
   *
   */
  public static boolean removeDir(String dir, boolean recursive,
      Configuration conf)
      throws IOException {
    FileSystem fs = FileSystem.get(conf);
    return fs.delete(new Path(dir), recursive);
  }

  /**
   * 将密钥写入到hdfs上的文件
   *
   * @throws IOException
   */
  public static void createHDFSFile(String dst, byte[] key, Configuration conf)
      throws IOException {
    FileSystem fs = null;
    FSDataOutputStream outputStream = null;

    try {
      fs = FileSystem.get(conf);
      Path dstPath = new Path(dst);
      // create(Path) overwrites an existing file at dst.
      outputStream = fs.create(dstPath);
      outputStream.write(key);
    } finally {
      // closeStream skips null streams and swallows close errors, so an exception from create or
      // write is the one that propagates.
      IOUtils.closeStream(outputStream);
    }
  }

  /**
   * 将密钥写入到hdfs上的文件，可选择同步刷盘
   */
  public static void createHDFSFile(String dst, byte[] key,
      Configuration conf, boolean isSyncWrite) throws IOException {

    if (!isSyncWrite) {
      createHDFSFile(dst, key, conf);
      return;
    }

    FileSystem fs = null;
    FSDataOutputStream outputStream = null;
    try {
      fs = FileSystem.get(conf);
      Path dstPath = new Path(dst);
      outputStream = fs.create(dstPath);
      outputStream.write(key);
      // hsync pushes the written bytes to durable storage on the datanodes before the stream is
      // closed. The non-sync overload relies on close alone.
      outputStream.hsync();
    } finally {
      IOUtils.closeStream(outputStream);
    }
  }

  public static byte[] readSecretKeyFile(String keyFile, Configuration conf)
      throws IOException {
    FileSystem fs = FileSystem.get(conf);

    Path path = new Path(keyFile);
    if (fs.exists(path)) {
      FSDataInputStream in = null;
      try {
        in = fs.open(path);
        FileStatus stat = fs.getFileStatus(path);
        // The length is converted to int through its decimal string. A file of 2^31 bytes or more
        // makes parseInt throw NumberFormatException.
        byte[] buffer = new byte[Integer.parseInt(String.valueOf(stat.getLen()))];
        // The positional readFully reads from offset 0 until the buffer is full, and throws
        // EOFException if the file holds fewer bytes than its reported length.
        in.readFully(0L, buffer);
        return buffer;
      } finally {
        IOUtils.closeStream(in);
      }
    } else {
      // A missing file returns null rather than throwing, so callers must check for it.
      return null;
    }
  }
}
