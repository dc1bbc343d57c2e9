package com.huawei.bigdata.om.controller.api.common.backup.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Concurrency bounds for a category. min and max are required XML attributes. Nothing in this
 * class relates one bound to the other.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "concurrence")
public class Concurrence implements Cloneable {
  @XmlAttribute(required = true)
  protected int min;
  @XmlAttribute(required = true)
  protected int max;

  /**
   * Gets the value of the min property.
   * 
   */
  public int getMin() {
    return min;
  }

  /**
   * Sets the value of the min property.
   * 
   */
  public void setMin(int value) {
    this.min = value;
  }

  /**
   * Gets the value of the max property.
   * 
   */
  public int getMax() {
    return max;
  }

  /**
   * Sets the value of the max property.
   * 
   */
  public void setMax(int value) {
    this.max = value;
  }
  
  /**
   * A field-by-field copy is already independent here, because both fields are primitives.
   */
  @Override
  public Concurrence clone() throws CloneNotSupportedException{
    return (Concurrence) super.clone(); 
  }
  
  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append("Concurrence: ").append("min=[").append(this.min).append("], ")
                           .append("max=[").append(this.max).append("].");
    return sb.toString();
  }
}
