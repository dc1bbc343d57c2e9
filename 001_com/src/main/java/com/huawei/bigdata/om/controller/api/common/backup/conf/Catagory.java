package com.huawei.bigdata.om.controller.api.common.backup.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One plugin category read from the backup configuration XML. The child elements are storage,
 * data, concurrence and class, in that order. The required attributes are name and source.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"storage", "data", "concurrence", "interfaceClass"})
@XmlRootElement(name = "catagory")
public class Catagory implements Cloneable {
  @XmlElement(required = true)
  protected Storage storage;
  @XmlElement(required = true)
  protected Data data;
  @XmlElement(required = true)
  protected Concurrence concurrence;
  // Written as the element class, because class cannot be used as a Java field name.
  @XmlElement(name = "class", required = true)
  protected PluginClass interfaceClass;
  @XmlAttribute(required = true)
  protected String name;
  @XmlAttribute(required = true)
  protected String source;


  /**
   * Gets the value of the storage property.
   * 
   * @return possible object is {@link Storage }
   * 
   */
  public Storage getStorage() {
    return storage;
  }

  /**
   * Sets the value of the storage property.
   * 
   * @param value allowed object is {@link Storage }
   * 
   */
  public void setStorage(Storage value) {
    this.storage = value;
  }

  /**
   * Gets the value of the data property.
   * 
   * @return possible object is {@link Data }
   * 
   */
  public Data getData() {
    return data;
  }

  /**
   * Sets the value of the data property.
   * 
   * @param value allowed object is {@link Data }
   * 
   */
  public void setData(Data value) {
    this.data = value;
  }

  /**
   * Gets the value of the concurrence property.
   * 
   * @return possible object is {@link Concurrence }
   * 
   */
  public Concurrence getConcurrence() {
    return concurrence;
  }

  /**
   * Sets the value of the concurrence property.
   * 
   * @param value allowed object is {@link Concurrence }
   * 
   */
  public void setConcurrence(Concurrence value) {
    this.concurrence = value;
  }

  /**
   * Gets the value of the interfaceClass property.
   * 
   * @return possible object is {@link PluginClass }
   * 
   */
  public PluginClass getInterfaceClass() {
    return interfaceClass;
  }

  /**
   * Sets the value of the interfaceClass property.
   * 
   * @param value allowed object is {@link PluginClass }
   * 
   */
  public void setInterfaceClass(PluginClass value) {
    this.interfaceClass = value;
  }

  /**
   * Gets the value of the name property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the value of the name property.
   * 
   * @param value allowed object is {@link String }
   * 
   */
  public void setName(String value) {
    this.name = value;
  }

  /**
   * Gets the value of the source property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getSource() {
    return source;
  }

  /**
   * Sets the value of the source property.
   * 
   * @param value allowed object is {@link String }
   * 
   */
  public void setSource(String value) {
    this.source = value;
  }

  // Copy whose four child objects are replaced by their own clone(). Changing the storage, data,
  // concurrence or class object of the copy therefore leaves this instance untouched. A null child
  // stays null. name and source are immutable Strings and are shared.
  @Override
  public Catagory clone() throws CloneNotSupportedException {
    // super.clone copies every field by reference first. The lines below then swap in the cloned
    // children.
    Catagory obj = (Catagory) super.clone();

    Storage storage = this.storage != null ? this.storage.clone() : null;
    obj.setStorage(storage);
    Data data = this.data != null ? this.data.clone() : null;
    obj.setData(data);
    Concurrence concurrence = this.concurrence != null ? this.concurrence.clone() : null;
    obj.setConcurrence(concurrence);
    PluginClass interfaceClass = this.interfaceClass != null ? this.interfaceClass.clone() : null;
    obj.setInterfaceClass(interfaceClass);

    return obj;
  }

  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    sb.append("Catagary: ").append("name={").append(this.name).append("}, ")
                           .append("source={").append(this.source).append("}, ")
                           .append("storage={").append(this.storage).append("}, ")
                           .append("data={").append(this.data).append("}, ")
                           .append("concurrence={").append(this.concurrence).append("}, ")
                           .append("class={").append(this.interfaceClass).append("}.");
    return sb.toString();
  }
}
