/*
 * REST model for one failed operation, holding the failed instance and its operation type under
 * JSON names, XML element names and Swagger text. convertModel fills an existing object from an
 * internal FailEntity by Spring bean property copying and returns that same object, and clone
 * gives a field-by-field copy.
 */
package com.huawei.bigdata.om.controller.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.bigdata.om.controller.api.model.FailEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.BeanUtils;

@XmlRootElement(name = "FailEntity")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "FailEntity", description = "失败的操作")
public class FailEntityV1 implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  /**
   * The XML element keeps the camelCase name, while JSON and Swagger use the snake_case
   * fail_entity.
   */
  @XmlElement(name = "failEntity")
  @ApiModelProperty(name = "fail_entity", value = "失败的实例")
  @JsonProperty("fail_entity")
  private String failEntity;

  @XmlElement(name = "operationType")
  @ApiModelProperty(name = "operation_type", value = "操作类型: STOP,START")
  @JsonProperty("operation_type")
  private String operationType;


  public String getFailEntity() {
    return failEntity;
  }

  public void setFailEntity(String failEntity) {
    this.failEntity = failEntity;
  }

  public String getOperationType() {
    return operationType;
  }

  public void setOperationType(String operationType) {
    this.operationType = operationType;
  }

  @Override
  public FailEntityV1 clone() throws CloneNotSupportedException {
    // Object.clone copies both fields by reference; as they are immutable Strings, the copy shares
    // nothing mutable with the original.
    return (FailEntityV1) super.clone();
  }

  public FailEntityV1 convertModel(FailEntity failEntity) throws IllegalAccessException,
          InvocationTargetException {
    // Spring copies each readable source property whose name matches a writable property here,
    // which can only be failEntity and operationType; source properties with no match are ignored.
    BeanUtils.copyProperties(failEntity, this);
    return this;
  }

}
