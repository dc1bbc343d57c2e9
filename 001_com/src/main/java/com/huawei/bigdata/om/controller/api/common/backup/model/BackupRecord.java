/*
 * Run record for a backup task, extending Record with an execute type, an incremental flag and
 * per-configuration execution info, marshalled as the XML element backupRecord.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "backupRecord")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupRecord extends Record {
  private String executeType;
  private boolean isIncremental;
  /**
   * Starts as an empty list, so a new record yields an empty list rather than null until the
   * setter replaces it.
   */
  private List<ConfigExecuteInfo> configExecuteInfos = new ArrayList<ConfigExecuteInfo>();

  public BackupRecord() {

  }

  /**
   * @return the executeType
   */
  public String getExecuteType() {
    return executeType;
  }


  /**
   * @param executeType the executeType to set
   */
  public void setExecuteType(String executeType) {
    this.executeType = executeType;
  }

  /**
   * @return the isIncremental
   */
  public boolean isIncremental() {
    return isIncremental;
  }

  /**
   * @param isIncremental the isIncremental to set
   */
  public void setIncremental(boolean isIncremental) {
    this.isIncremental = isIncremental;
  }

  /**
   * @return the configExecuteInfos
   */
  public List<ConfigExecuteInfo> getConfigExecuteInfos() {
    return configExecuteInfos;
  }

  /**
   * @param configExecuteInfos the configExecuteInfos to set
   */
  public void setConfigExecuteInfos(List<ConfigExecuteInfo> configExecuteInfos) {
    this.configExecuteInfos = configExecuteInfos;
  }

  public void modifyShowTime() {
    // Pushes each time back through its own setter; the end time only when the status is FAILURE,
    // FATAL_ERROR, SUCCESS or SUCCESS_WITH_FLAW, so a record in any other status keeps its end
    // time as is.
    if ((EnumSet.of(Task.TASK_STATUS.FAILURE, Task.TASK_STATUS.FATAL_ERROR, Task.TASK_STATUS.SUCCESS,
        Task.TASK_STATUS.SUCCESS_WITH_FLAW)).contains(getTaskStatus())) {
      setEndTime(getEndTime());
    }
    setQueueTime(getQueueTime());
    setStartTime(getStartTime());
  }

}
