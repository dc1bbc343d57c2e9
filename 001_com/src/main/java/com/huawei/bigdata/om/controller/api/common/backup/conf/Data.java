/*
 * The <data> element of a backup category.
 */
package com.huawei.bigdata.om.controller.api.common.backup.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Data implements Cloneable {

  /**
   * Shallow copy by Object.clone; it cannot throw because the class implements Cloneable, and with
   * no fields the copy shares no state.
   */
  @Override
  public Data clone() throws CloneNotSupportedException {
    return (Data) super.clone();
  }
}
