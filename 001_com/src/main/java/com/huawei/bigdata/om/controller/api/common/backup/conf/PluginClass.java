/*
 * The <class> element of a backup category.
 */
package com.huawei.bigdata.om.controller.api.common.backup.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PluginClass implements Cloneable {

  /**
   * Field-for-field copy by Object.clone; implementing Cloneable keeps the declared exception from
   * happening, and no fields means nothing is shared.
   */
  @Override
  public PluginClass clone() throws CloneNotSupportedException {
    return (PluginClass) super.clone();
  }
}
