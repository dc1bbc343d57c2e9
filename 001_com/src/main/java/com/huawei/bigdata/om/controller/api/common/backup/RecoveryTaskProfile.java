/*
 * Recovery-task profile marshalled as the XML element recoverytaskprofile; adds nothing to the
 * shared task profile fields.
 */
package com.huawei.bigdata.om.controller.api.common.backup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "recoverytaskprofile")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecoveryTaskProfile extends TaskProfile {

  /**
   * JAXB needs this no-argument constructor to build instances when unmarshalling.
   */
  public RecoveryTaskProfile() {}

  public RecoveryTaskProfile(long createTime, String clusterName, String taskName, float progress, String status) {
    super(createTime, clusterName, taskName, progress, status);
  }

}
