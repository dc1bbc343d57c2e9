package com.huawei.bigdata.om.controller.api.common.backup;

import com.huawei.bigdata.om.controller.api.common.backup.model.BackupConfig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Lists the snapshots of one backup category, together with its data source, data type and
 * instance group.
 */
@XmlRootElement(name = "snapShotsRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class SnapShotsRsp {

  private String categoryName;
  private String dataSource;
  /**
   * Starts as an empty list, so a response built with the no-arg constructor returns no snapshots
   * rather than null.
   */
  private List<String> snapShots = new ArrayList<String>();
  private String dataType;
  private String instanceGroup;

  public SnapShotsRsp() {

  }


  /**
   * config must not be null, because four fields are read from it. The snapshot list is kept as
   * given, not copied, so later changes made by the caller show up in this response.
   */
  public SnapShotsRsp(BackupConfig config, List<String> snapShots) {
    this.categoryName = config.getCategoryName();
    this.dataSource = config.getDataSource();
    this.dataType = config.getDataType();
    this.instanceGroup = config.getInstanceGroup();
    this.snapShots = snapShots;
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
   * @return the snapShots
   */
  public List<String> getSnapShots() {
    return snapShots;
  }

  /**
   * @param snapShots the snapShots to set
   */
  public void setSnapShots(List<String> snapShots) {
    this.snapShots = snapShots;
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


  @Override
  public String toString() {
    return "SnapShotsRsp [categoryName=" + categoryName + ", dataSource=" + dataSource + ", snapShots=" + snapShots
        + ", dataType=" + dataType + ", instanceGroup=" + instanceGroup + "]";
  }

}
