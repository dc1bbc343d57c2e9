/*
 * Response body holding one details string, marshalled as the XML element getBackupDetailRsp.
 */
package com.huawei.bigdata.om.controller.api.common.backup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "getBackupDetailRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetBackupDetailRsp {

  /**
   * Bound by field access, so JAXB reads and writes it without the accessors.
   */
  private String details;

  /**
   * @param details the details to set
   */
  public void setDetails(String details) {
    this.details = details;
  }

  /**
   * @return the details
   */
  public String getDetails() {
    return details;
  }


}
