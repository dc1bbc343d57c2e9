package com.huawei.bigdata.om.controller.api.common.backup.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Storage selection for a category. select is a required attribute. onLocal is optional and is
 * false when the attribute is absent, the default for a primitive boolean.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "storage")
public class Storage implements Cloneable {
  @XmlAttribute(required = true)
  protected String select;
  @XmlAttribute(required = false)
  protected boolean onLocal;
  
  /**
   * Gets the value of the select property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getSelect() {
    return select;
  }

  /**
   * Sets the value of the select property.
   * 
   * @param value allowed object is {@link String }
   * 
   */
  public void setSelect(String value) {
    this.select = value;
  }

  /**
   * @return the onLocal
   */
  public boolean isOnLocal() {
    return onLocal;
  }

  /**
   * @param onLocal the onLocal to set
   */
  public void setOnLocal(boolean onLocal) {
    this.onLocal = onLocal;
  }

  /**
   * A shallow copy is enough, because select is an immutable String and onLocal is a primitive.
   */
  @Override
  public Storage clone() throws CloneNotSupportedException {
    return (Storage) super.clone();
  }
  
  @Override
  public String toString(){
    return "Storage [select=" + this.select + ", onLocal=" + this.onLocal + "]";
  }
  
}
