/*
 * Holds one named configuration group: its identifying fields, a version and a map from parameter
 * name to a map of attributes such as value and extend. It implements Hadoop Writable: write emits
 * the fields in a fixed order and readFields consumes them in the same order, so the two must
 * change together. Only the value and extend attributes of each parameter pass through that
 * stream, and allowExpansion is not written at all.
 */
package com.huawei.bigdata.om.controller.api.common.conf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/** 配置组。
 * 包含唯一标识该配置组的组名（name），
 * 参数域（stack），格式（format），扩充参数标志（allowExpansion），组属性（type）
 * 以及一些配置属性的集合。
 */
public class ConfigGroup implements Writable {
  /**
   * Attribute keys for each parameter's inner map. Only FIELD_VALUE and FIELD_EXTEND are used by
   * the serialization below.
   */
  public static final String FIELD_EXTEND = "extend";
  public static final String FIELD_VALUE = "value";
  public static final String FIELD_LIVE = "live";
  public static final String FIELD_VTYPE = "vType";
  public static final String FIELD_WEAKREF = "weakReference";
  public static final String FIELD_USAGE = "usage";
  public static final String GROUP_MOD = "mod";
  public static final String GROUP_OSGROUP = "osgroup";

  /**
   * 参数域
   */
  private String stack;

  /**
   * 组名。
   */
  private String name;

  /**
   * 组属性。
   */
  private String type;

  /**
   * 配置文件类型
   */
  private String format;

  /**
   * 是否允许扩充参数标志。
   */
  private boolean allowExpansion;

  /**
   * 版本号。
   */
  private long version;

  private String mod;

  private String osgroup;

  /**
   * 配置属性的集合。
   */
  private Map<String, Map<String, String>> config = new HashMap<>(100);

  public ConfigGroup() {
  }

  /**
   * Sets everything except mod, osgroup and config, which start as null, null and an empty map.
   */
  public ConfigGroup(String stack, String name, String format, String type, boolean allowExpansion, long version) {
    this.stack = stack;
    this.name = name;
    this.version = version;
    this.type = type;
    this.format = format;
    this.allowExpansion = allowExpansion;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getStack() {
    return stack;
  }

  public String getName() {
    return name;
  }

  public long getVersion() {
    return version;
  }

  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Map<String, Map<String, String>> getConfig() {
    return config;
  }

  /**
   * A null argument is ignored, so config is never null and write can always call size on it.
   */
  public void setConfig(Map<String, Map<String, String>> config) {
    if (config != null) {
      this.config = config;
    }
  }

  /**
   * add config to this ConfigGroup
   *
   * @param configName name of the config
   * @param value      value of the config
   */
  public void addConfig(String configName, Map<String, String> value) {
    this.config.put(configName, value);
  }

  /**
   * Joins stack and name with a slash, so stack "S" and name "N" give "S/N". A null part appears
   * as "null".
   */
  public String getId() {
    return stack + "/" + name;
  }

  @Override
  public void write(DataOutput dataoutput) throws IOException {
    WritableUtils.writeString(dataoutput, stack);
    WritableUtils.writeString(dataoutput, name);
    WritableUtils.writeString(dataoutput, format);
    WritableUtils.writeString(dataoutput, mod);
    WritableUtils.writeString(dataoutput, osgroup);
    WritableUtils.writeString(dataoutput, type);
    // The serialized order is stack, name, format, mod, osgroup, type, then version. WritableUtils
    // writes a null string as a marker that readString returns as null.
    dataoutput.writeLong(version);

    //配置文件
    dataoutput.writeInt(config.size());
    // Each entry becomes its key, its value attribute and its extend attribute. A missing
    // attribute is written as null, and each inner map must be non-null.
    for (Map.Entry<String, Map<String, String>> entry : config.entrySet()) {
      WritableUtils.writeString(dataoutput, entry.getKey());
      WritableUtils.writeString(dataoutput, entry.getValue().get(FIELD_VALUE));
      WritableUtils.writeString(dataoutput, entry.getValue().get(FIELD_EXTEND));
    }
  }

  @Override
  public void readFields(DataInput datainput) throws IOException {
    stack = WritableUtils.readString(datainput);
    name = WritableUtils.readString(datainput);
    format = WritableUtils.readString(datainput);
    mod = WritableUtils.readString(datainput);
    osgroup = WritableUtils.readString(datainput);
    type = WritableUtils.readString(datainput);
    version = datainput.readLong();

    int size = datainput.readInt();
    // Replaces the map instead of clearing it, so a map handed out earlier by getConfig keeps its
    // old content. The entry count serves as the initial capacity.
    config = new HashMap<>(size);
    for (int i = 0; i < size; i++) {
      String key = WritableUtils.readString(datainput);
      // Each rebuilt inner map holds exactly the value and extend keys, possibly null-valued,
      // whatever other attributes the writer had.
      Map<String, String> tmpMap = new HashMap<>();
      tmpMap.put(FIELD_VALUE, WritableUtils.readString(datainput));
      tmpMap.put(FIELD_EXTEND, WritableUtils.readString(datainput));
      config.put(key, tmpMap);
    }
  }

  public boolean isAllowExpansion() {
    return allowExpansion;
  }

  public void setAllowExpansion(boolean allowExpansion) {
    this.allowExpansion = allowExpansion;
  }

  @Override
  public String toString() {
    return "ConfigGroup [stack=" + stack + ", name=" + name + ", type=" + type + ", format=" + format
        + ", allowExpansion=" + allowExpansion + ", version=" + version + ", config=" + config + "]";
  }

  public String getMod() {
    return mod;
  }

  public void setMod(String mod) {
    this.mod = mod;
  }

  public String getOsgroup() {
    return osgroup;
  }

  public void setOsgroup(String osgroup) {
    this.osgroup = osgroup;
  }

}
