package com.huawei.bigdata.om.controller.api.common.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Backup settings for one category and data source within a BackupTask. Fields marked JsonIgnore
 * are left out of JSON but are still written to XML, except parent, which is left out of both.
 */
@XmlRootElement(name = "backupConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupConfig {

  /**
   * Back reference to the owning task. It is excluded from both XML and JSON output.
   */
  @XmlTransient
  @JsonIgnore
  private BackupTask parent;
  @JsonIgnore
  private String serviceName;
  @JsonIgnore
  private String roleName;
  private String categoryName;
  private String dataSource;
  private String dataType;
  @JsonIgnore
  private List<String> dataFormat;
  private String instanceGroup;
  private List<String> dataList;
  @JsonIgnore
  private String regexpStr;
  @JsonIgnore
  private String categoryClassName;
  private int maxCheckPoint;
  private int maxCopies;
  @JsonIgnore
  private String lastCheckPoint;
  @JsonIgnore
  private Task.TASK_STATUS lastStatus;
  @JsonIgnore
  private String lastSuccessCheckPoint;

  private BackupPath pathConfig;


  /**
   * Starts at NONE. In this class it is read and written only through the synchronized accessors,
   * so one thread sees a status set by another.
   */
  @JsonIgnore
  private StepStatus currentStatus = StepStatus.NONE;
  /**
   * serviceTaskId and tanant default to an empty string, not null.
   */
  @JsonIgnore
  private String serviceTaskId = "";
  
  private String tanant = "";

  public BackupConfig() {}


  /**
   * @return the serviceName
   */
  public String getServiceName() {
    return serviceName;
  }
  
  /**
   * Obtain the parent of this configuration object
   * @return the backup task which the configuration belongs
   */
  public BackupTask getParent() {
    return parent;
  }

  /**
   * Set the parent of this configuration object
   * @param parent the backup task which the configuration belongs
   */
  public void setParent(BackupTask parent) {
    this.parent = parent;
  }  


  /**
   * @param serviceName the serviceName to set
   */
  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }


  /**
   * @return the roleName
   */
  public String getRoleName() {
    return roleName;
  }


  /**
   * @param roleName the roleName to set
   */
  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }


  /**
   * @return the categoryName
   */
  public String getCategoryName() {
    return categoryName;
  }


  /**
   * @param categoryName the categoryName to set
   */
  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }


  /**
   * @return the dataType
   */
  public String getDataType() {
    return dataType;
  }


  /**
   * @param dataType the dataType to set
   */
  public void setDataType(String dataType) {
    this.dataType = dataType;
  }


  /**
   * @return the dataList
   */
  public List<String> getDataList() {
    return dataList;
  }


  /**
   * @param dataList the dataList to set
   */
  public void setDataList(List<String> dataList) {
    this.dataList = dataList;
  }


  /**
   * @return the regexpStr
   */
  public String getRegexpStr() {
    return regexpStr;
  }


  /**
   * @param regexpStr the regexpStr to set
   */
  public void setRegexpStr(String regexpStr) {
    this.regexpStr = regexpStr;
  }


  /**
   * @return the maxCheckPoint
   */
  public int getMaxCheckPoint() {
    return maxCheckPoint;
  }


  /**
   * @param maxCheckPoint the maxCheckPoint to set
   */
  public void setMaxCheckPoint(int maxCheckPoint) {
    this.maxCheckPoint = maxCheckPoint;
  }

  /**
   * @return the pathConfig
   */
  public BackupPath getPathConfig() {
    return pathConfig;
  }

  /**
   * @param pathConfig the pathConfig to set
   */
  public void setPathConfig(BackupPath pathConfig) {
    this.pathConfig = pathConfig;
  }


  /**
   * @return the instanceGroup
   */
  public String getInstanceGroup() {
    return instanceGroup;
  }


  /**
   * @param instanceGroup the instanceGroup to set
   */
  public void setInstanceGroup(String instanceGroup) {
    this.instanceGroup = instanceGroup;
  }


  /**
   * @return the categoryClassName
   */
  public String getCategoryClassName() {
    return categoryClassName;
  }


  /**
   * @param categoryClassName the categoryClassName to set
   */
  public void setCategoryClassName(String categoryClassName) {
    this.categoryClassName = categoryClassName;
  }


  /**
   * @return the dataSource
   */
  public String getDataSource() {
    return dataSource;
  }


  /**
   * @param dataSource the dataSource to set
   */
  public void setDataSource(String dataSource) {
    this.dataSource = dataSource;
  }



  /**
   * @return the dataFormat
   */
  public List<String> getDataFormat() {
    return dataFormat;
  }


  /**
   * @param dataFormat the dataFormat to set
   */
  public void setDataFormat(List<String> dataFormat) {
    this.dataFormat = dataFormat;
  }


  /**
   * @return the maxCopies
   */
  public int getMaxCopies() {
    return maxCopies;
  }


  /**
   * @param maxCopies the maxCopies to set
   */
  public void setMaxCopies(int maxCopies) {
    this.maxCopies = maxCopies;
  }


  /**
   * @return the lastSuccessCheckPoint
   */
  public String getLastSuccessCheckPoint() {
    return lastSuccessCheckPoint;
  }


  /**
   * @param lastSuccessCheckPoint the lastSuccessCheckPoint to set
   */
  public void setLastSuccessCheckPoint(String lastSuccessCheckPoint) {
    this.lastSuccessCheckPoint = lastSuccessCheckPoint;
  }


  /**
   * @return the lastCheckPoint
   */
  public String getLastCheckPoint() {
    return lastCheckPoint;
  }


  /**
   * @param lastCheckPoint the lastCheckPoint to set
   */
  public void setLastCheckPoint(String lastCheckPoint) {
    this.lastCheckPoint = lastCheckPoint;
  }


  /**
   * @return the lastStatus
   */
  public Task.TASK_STATUS getLastStatus() {
    return lastStatus;
  }


  /**
   * @param lastStatus the lastStatus to set
   */
  public void setLastStatus(Task.TASK_STATUS lastStatus) {
    this.lastStatus = lastStatus;
  }

  /**
   * @return the currentStatus
   */
  public synchronized StepStatus getCurrentStatus() {
    return currentStatus;
  }


  /**
   * @param currentStatus the currentStatus to set
   */
  public synchronized void setCurrentStatus(StepStatus currentStatus) {
    this.currentStatus = currentStatus;
  }


  /**
   * @return the serviceTaskId
   */
  public String getServiceTaskId() {
    return serviceTaskId;
  }


  /**
   * @param serviceTaskId the serviceTaskId to set
   */
  public void setServiceTaskId(String serviceTaskId) {
    this.serviceTaskId = serviceTaskId;
  }


  /**
   * @return the tanant
   */
  public String getTanant() {
    return tanant;
  }


  /**
   * @param tanant the tanant to set
   */
  public void setTanant(String tanant) {
    this.tanant = tanant;
  }


  /**
   * parent, currentStatus, serviceTaskId and tanant are not included in this text.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("BackupConfig [serviceName=");
    builder.append(serviceName);
    builder.append(", roleName=");
    builder.append(roleName);
    builder.append(", categoryName=");
    builder.append(categoryName);
    builder.append(", dataSource=");
    builder.append(dataSource);
    builder.append(", dataType=");
    builder.append(dataType);
    builder.append(", dataFormat=");
    builder.append(dataFormat);
    builder.append(", instanceGroup=");
    builder.append(instanceGroup);
    builder.append(", dataList=");
    builder.append(dataList);
    builder.append(", regexpStr=");
    builder.append(regexpStr);
    builder.append(", categoryClassName=");
    builder.append(categoryClassName);
    builder.append(", maxCheckPoint=");
    builder.append(maxCheckPoint);
    builder.append(", maxCopies=");
    builder.append(maxCopies);
    builder.append(", lastCheckPoint=");
    builder.append(lastCheckPoint);
    builder.append(", lastStatus=");
    builder.append(lastStatus);
    builder.append(", lastSuccessCheckPoint=");
    builder.append(lastSuccessCheckPoint);
    builder.append(", pathConfig=");
    builder.append(pathConfig);
    builder.append("]");
    return builder.toString();
  }


  /**
   * Copy the user-editable properties into a new configuration.
   *
   * @return a new configuration holding the path, check point, copies and tenant settings
   */
  public BackupConfig copyEditableProperties() {
    // Only the path, the checkpoint limit, the copy limit and tanant are carried over. Every other
    // field keeps its default, for example currentStatus NONE and an empty serviceTaskId.
    // pathConfig must be set. The path is copied through newCopy, so editing the new
    // configuration's path leaves this one unchanged.
    BackupConfig newConfig = new BackupConfig();
    newConfig.setPathConfig(getPathConfig().newCopy());
    newConfig.setMaxCheckPoint(getMaxCheckPoint());
    newConfig.setMaxCopies(getMaxCopies());
    newConfig.setTanant(getTanant());
    return newConfig;
  }


  /**
   * Take over the editable properties of the given configuration, keeping the current path type.
   *
   * @param config the configuration to take the properties from
   */
  public void updateBackupConfig(BackupConfig config) {
    // Both this configuration and config need a pathConfig. Values come from the path of config,
    // but the path type stays this one's. Example: this one is LocalDir, config is DistCp with
    // path /bak, so the result is LocalDir with path /bak.
    BackupPath path = config.getPathConfig().newCopy();
    path.setPathType(getPathConfig().getPathType());
    setPathConfig(path);
    // The limits and tanant are taken from config as they are. Nothing here checks their range.
    setMaxCheckPoint(config.getMaxCheckPoint());
    setMaxCopies(config.getMaxCopies());
    setTanant(config.getTanant());
  }


}
