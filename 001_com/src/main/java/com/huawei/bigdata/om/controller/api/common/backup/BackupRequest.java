package com.huawei.bigdata.om.controller.api.common.backup;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request body naming a category, a data source and the target backup path. With field access, the
 * XML element names follow the field names, so renaming a field changes the wire format.
 */
@XmlRootElement(name = "backupRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupRequest {

  private String categoryName;
  private String dataSource;
  private BackupPath backupPath;

  public BackupRequest() {
    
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
   * @return the backupPath
   */
  public BackupPath getBackupPath() {
    return backupPath;
  }

  /**
   * @param backupPath the backupPath to set
   */
  public void setBackupPath(BackupPath backupPath) {
    this.backupPath = backupPath;
  }

}
