package com.huawei.bigdata.om.controller.api.common.backup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Profile of a backup task. It adds the backup type, the period and a lock flag to the common
 * TaskProfile fields. Serialization is field based, so the element names follow the field names.
 */
@XmlRootElement(name = "backupTaskProfile")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupTaskProfile extends TaskProfile {

  /**
   * type of the task
   */
  private String backupType;

  /**
   * the period of the task
   */
  private long period;

  /**
   * whether the backup task is locked.
   */
  private boolean locked;



  public BackupTaskProfile() {
  }

  /**
   * @param createTime the creation of the task
   * @param clusterName name of the cluster this task belongs to.
   * @param taskName the name of the task
   * @param backupType the type of the task
   * @param period the period of the task
   * @param progress the progress of the task
   * @param status the status of the task
   * @param locked whether the task is locked.
   */
  public BackupTaskProfile(long createTime, String clusterName, String taskName, String backupType, long period,
      float progress, String status, boolean locked) {
    // The shared fields go to TaskProfile. Only the three backup-specific fields are stored here.
    super(createTime, clusterName, taskName, progress, status);
    this.backupType = backupType;
    this.period = period;
    this.locked = locked;
  }

  public String getBackupType() {
    return backupType;
  }

  public void setBackupType(String backupType) {
    this.backupType = backupType;
  }

  public long getPeriod() {
    return period;
  }

  public void setPeriod(long period) {
    this.period = period;
  }
  
  public void setLocked(boolean locked) {
    this.locked = locked;
  }
  
  /**
   * The getter is named isLocked, but with field access JAXB reads the field itself, so the
   * element is still named locked.
   */
  public boolean isLocked(){
    return this.locked;
  }
}
