/*
 * Groups enums describing configuration parameters: their type, scope, read-only rule,
 * distribution, invalid-value kind and group type. Each constant carries a lowercase string that
 * toString returns, so the text differs from the constant name and Enum.valueOf cannot parse it
 * back.
 */
package com.huawei.bigdata.om.controller.api.common.conf;

public class ConfigEnums {

  /** 配置参数类型。 */
  public enum ConfigType {
    BASIC("basic"),
    ADVANCED("advanced"),
    HIDDEN("hidden");

    private String type;

    ConfigType(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return this.type;
    }
  }

  /** 配置参数生效范围。 */
  public enum ConfigScope {
    SETUP("setup"),
    SETUP_HIDDEN_INSTANCE("setupHiddenInstance"),
    SETUP_HIDDEN_ROLE("setupHiddenRole"),
    HIDDEN_INSTANCE("hiddenInstance"),
    HIDDEN_ROLE("hiddenRole"),
    INSTANCE_ONLY("instanceOnly"),
    ALL("all");

    private String scope;

    ConfigScope(String scope) {
      this.scope = scope;
    }

    @Override
    public String toString() {
      return this.scope;
    }
  }

  /**
   * 只读、修改配置的权限
   */
  public enum ConfigReadonly {
    /**
     * READONLY maps to "all" rather than a name matching the constant, so text comparisons must
     * use that string.
     */
    READONLY("all"),
    RUNTIME_READONLY("runtimeReadonly"),
    SETUP_READONLY("setupReadonly");

    private String readonly;

    ConfigReadonly(String readonly) {
      this.readonly = readonly;
    }

    @Override
    public String toString() {
      return this.readonly;
    }
  }


  /**
   * 配置项分发情况。
   */
  public enum ConfigUsage {
    ALL("all"),
    CLIENT("client"),
    SERVER("server");

    private String usage;

    ConfigUsage(String usage) {
      this.usage = usage;
    }

    @Override
    public String toString() {
      return this.usage;
    }
  }

  public enum InvalidType {
    MORE("more"),
    LESS("less"),
    /**
     * The string for VALUE_INVALID contains a space, "value invalid", unlike the camel-case values
     * elsewhere.
     */
    VALUE_INVALID("value invalid");

    private String type;

    InvalidType(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return this.type;
    }
  }

  public enum ConfigGroupType {
    /**
     * Only one group type exists, and its string equals ConfigGroup.FIELD_LIVE, "live".
     */
    LIVE("live");

    private String type;

    ConfigGroupType(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return this.type;
    }
  }
}
