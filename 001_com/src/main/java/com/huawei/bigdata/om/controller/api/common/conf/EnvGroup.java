/*
 * Carries a map of environment variable names to values for a component and serializes it as a
 * Hadoop Writable. The stream holds a count followed by that many key and value string pairs,
 * which readFields reads back in the same order.
 */
package com.huawei.bigdata.om.controller.api.common.conf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * 组件可能有全局配置，按照本文件中的格式表达。比如HDFS进程的环境变量等。
 */
public class EnvGroup implements Writable {

  /**
   * 全局配置组名。
   */
  public static final String CONFIG_GROUP_NAME = "ENV_VARS";

  public Map<String, String> envVars = new HashMap<String, String>();

  public void addEnv(String name, String value) {
    this.envVars.put(name, value);
  }

  public Map<String, String> getEnvVars() {
    return this.envVars;
  }

  @Override
  public void readFields(DataInput datainput) throws IOException {
    int size = datainput.readInt();
    // Replaces the map rather than merging into it, so entries added before readFields are gone.
    envVars = new HashMap<String, String>(size);
    for (int i = 0; i < size; i++) {
      String key = WritableUtils.readString(datainput);
      String value = WritableUtils.readString(datainput);
      envVars.put(key, value);
    }
  }

  @Override
  public void write(DataOutput dataoutput) throws IOException {
    // The count is written first because readFields needs it to know how many pairs follow.
    dataoutput.writeInt(envVars.size());
    for (Map.Entry<String, String> entry : envVars.entrySet()) {
      WritableUtils.writeString(dataoutput, entry.getKey());
      WritableUtils.writeString(dataoutput, entry.getValue());
    }

  }
}
