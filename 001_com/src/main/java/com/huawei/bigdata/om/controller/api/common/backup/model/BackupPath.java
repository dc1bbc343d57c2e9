package com.huawei.bigdata.om.controller.api.common.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Location of a backup. pathType selects which other fields matter: LocalDir uses path, LocalHDFS
 * uses hdfsInstance and path, and DistCp uses ipAddress and path.
 */
@XmlRootElement(name = "backupPath")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupPath {
  private static final Logger LOG = LoggerFactory.getLogger(BackupPath.class);

  private String pathType;
  private String ipAddress;
  private String path;
  private String hdfsInstance;
  /**
   * Defaults to 1. It is left out of JSON but still written to XML.
   */
  @JsonIgnore
  private int concurrence = 1;

  /**
   * @return the pathType
   */
  public String getPathType() {
    return pathType;
  }

  /**
   * @param pathType the pathType to set
   */
  public void setPathType(String pathType) {
    this.pathType = pathType;
  }

  /**
   * @return the path
   */
  public String getPath() {
    return path;
  }

  /**
   * @param path the path to set
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * @return the ipAddress
   */
  public String getIpAddress() {
    return ipAddress;
  }

  /**
   * @param ipAddress the ipAddress to set
   */
  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }


  /**
   * @return the concurrence
   */
  public int getConcurrence() {
    return concurrence;
  }


  /**
   * @param concurrence the concurrence to set
   */
  public void setConcurrence(int concurrence) {
    this.concurrence = concurrence;
  }


  /**
   * @return the hdfsInstance
   */
  public String getHdfsInstance() {
    return hdfsInstance;
  }


  /**
   * @param hdfsInstance the hdfsInstance to set
   */
  public void setHdfsInstance(String hdfsInstance) {
    this.hdfsInstance = hdfsInstance;
  }

  /**
   * copy a member of BackupPath to a new object
   * 
   * @return a new object including real path of backup
   */
  public BackupPath newCopy() {
    // Every field is a String or an int, so the copy shares no mutable state with this object.
    BackupPath newPath = new BackupPath();
    newPath.setConcurrence(this.concurrence);
    newPath.setIpAddress(this.ipAddress);
    newPath.setPath(this.path);
    newPath.setPathType(this.pathType);
    newPath.setHdfsInstance(this.hdfsInstance);
    return newPath;
  }

  /**
   * get real path of the backup
   */
  public void prepareForBackupPath(String localBackupPath, String taskName, String catagoryName, String checkPointTimeStr,
      String createTimeStr) {
    // Overwrites path in place, so each call builds on the result of the previous one. Example for
    // LocalDir with base /srv/bak, task t1, category c, checkpoint 20 and create time 10:
    // /srv/bak/t1_10/c_20 on a Unix separator.
    if ("LocalDir".equals(pathType)) {
      if(StringUtils.isEmpty(localBackupPath)){
        LOG.error("localBackupPath is empty.");
      }
      String pathLevel1 = taskName+"_"+createTimeStr;
      path = localBackupPath + File.separator +pathLevel1+File.separator + catagoryName+"_"+checkPointTimeStr;
    } else {
      // Other types extend the existing path and ignore the checkpoint time. Example: /bak with
      // task t1, category c and create time 10 becomes /bak/t1_c_10.
      path = path + File.separator + taskName + "_" + catagoryName + "_" + createTimeStr;
    }
  }


  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("BackupPath [pathType=");
    builder.append(pathType);
    builder.append(", ipAddress=");
    builder.append(ipAddress);
    builder.append(", path=");
    builder.append(path);
    builder.append(", localHdfsInstance=");
    builder.append(hdfsInstance);
    builder.append(", concurrence=");
    builder.append(concurrence);
    builder.append("]");
    return builder.toString();
  }


  /**
   * show information of the backup path according to its type
   */
  public String showInfo() {
    if ("DistCp".equals(pathType)) {
      String info = "Backup path information: type: %s, NameNode ip address: %s, path: %s.";
      return String.format(info, this.pathType, this.ipAddress, this.path);
    }
    if ("LocalHDFS".equals(pathType)) {
      String info = "Backup path information: type: %s, local HDFS instance: %s, path: %s.";
      return String.format(info, this.pathType, this.hdfsInstance, this.path);
    }

    // Any other type, including a null type, falls through to this generic format.
    String info = "Backup path information: type: %s, path: %s.";
    return String.format(info, this.pathType, this.path);
  }


  /**
   * show shorten vision for each path type
   * 
   * @return the short form of the path, or an empty string for other path types
   */
  public String showShortInfo() {

    if (StringUtils.equals(this.pathType, "LocalDir")) {
      return this.path;
    }

    if (StringUtils.equals(this.pathType, "LocalHDFS")) {
      // Example: instance inst with path /bak gives hdfs(inst)://bak, because the path keeps its
      // own leading slash.
      return String.format("hdfs(%s):/%s", this.hdfsInstance, this.path);
    }

    if (StringUtils.equals(this.pathType, "DistCp")) {
      return String.format("%s:hdfs:/%s", this.ipAddress, this.path);
    }

    // An unknown or null path type gives an empty string, never null.
    return "";
  }

}
