package com.huawei.bigdata.om.controller.api.common.conf;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configurationStatus")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "ConfigurationStatus", description = "角色的配置状态")
public class ConfigurationStatus implements Serializable {
  /**
   * Changing this value makes instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The message Level by importance. The Level size is in order.
   */
  public enum Level {
    FATAL, ERROR, WARNING, INFO
  };

  /**
   * The configure status.
   */
  public enum Status {
    UNKNOWN, CONFIGURING, FAILED, EXPIRED, SYNCHRONIZED
  };

  /**
   * The level of the configuration status. The level is one of the Level enum
   * type.
   */
  @ApiModelProperty(
      name="",
      value="配置状态的提示级别.\n"
      + "取值范围:\n"
      + "FATAL,\n"
      + "ERROR,\n"
      + "WARNING,\n"
      + "INFO.\n"
      + "配置正常时，提示为INFO;\n"
      + "配置未同步或不可用，提示为WARNING或ERROR")
  private String level = Level.INFO.toString();

  /**
   * The status of the configuration status. The status is one of the Status
   * enum type.
   */
  @ApiModelProperty(
      name="status",
      value="当前的配置状态.\n"
      + "取值范围:\n"
      + "UNKNOWN:未知\n"
      + "CONFIGURING:配置中\n"
      + "FAILED:配置失败\n"
      + "EXPIRED:配置超期\n"
      + "SYNCHRONIZED:已同步（正常）")
  private Status status = Status.UNKNOWN;

  /**
   * The description of the configuration status.
   */
  @ApiModelProperty(name = "description", value = "配置状态描述，目前等同于status")
  String description = Status.UNKNOWN.toString();

  public String getLevel() {
    return this.level;
  }

  /**
   * Any string is stored as given; nothing checks it against Level.
   */
  public void setLevel(String level) {
    this.level = level;
  }

  public Status getStatus() {
    return this.status;
  }

  /**
   * This does not update description, which keeps its previous text ("UNKNOWN" by default) unless
   * setDescription is also called.
   */
  public void setStatus(Status status) {
    this.status = status;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
