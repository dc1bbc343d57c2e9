/*
 * Loads either the controller or the node agent property file from the classpath once, at class
 * initialization, into a static Properties object shared by every instance. The getters read from
 * it, trim the text and fall back to a default when a value is missing or cannot be parsed.
 * Stack-to-configurer mappings are kept in a second static map, filled only through setConfigurer.
 */
package com.huawei.bigdata.om.controller.api.common.conf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class Configuration {
  private static final Log LOG = LogFactory.getLog(Configuration.class);
  private static final String controllerPropertyFileName = "controller.properties";
  private static final String nodePropertyFileName = "nodeagent.properties";
  private static Properties prop;
  private static Properties configurerProps;

  static {
    prop = new Properties();
    configurerProps = new Properties();

    // Prefers the thread's context class loader and falls back to the one that loaded this class
    // when none is set.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    if (classLoader == null) {
      classLoader = Configuration.class.getClassLoader();
    }

    URL controllerProperties = classLoader.getResource(controllerPropertyFileName);
    URL nodeAgentProperties = classLoader.getResource(nodePropertyFileName);

    // The two files are mutually exclusive. With both present, class initialization fails; with
    // neither, the properties stay empty and every getter returns its default or null.
    if (controllerProperties != null && nodeAgentProperties != null) {
      throw new IllegalArgumentException("Both property files, " +
          controllerPropertyFileName + " and "
          + nodePropertyFileName + " files are present in the classpath.");
    }
    try {
      if(controllerProperties != null) {
        LOG.info("Loading file : " + controllerPropertyFileName);
        LoadPropsFromResource(classLoader, controllerPropertyFileName);
      } else if (nodeAgentProperties != null) {
        LOG.info("Loading file : " + nodePropertyFileName);
        LoadPropsFromResource(classLoader, nodePropertyFileName);
      }
    } catch (IOException e) {
      // Wrapped in an unchecked exception because a static initializer cannot throw IOException.
      throw new RuntimeException("Loading of property file failed.", e);
    }
  }

  private static void LoadPropsFromResource(ClassLoader cl, String resName) throws IOException {
    InputStream is = cl.getResourceAsStream(resName);
    try {
      load(is);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  private static void load(InputStream inputStream) throws IOException {
    prop.load(inputStream);
  }

  public void setConfigurer(String stack, String configurerClass) {
    configurerProps.put(stack, configurerClass);
  }

  /**
   * Get the trimmed value of the property.
   *
   * @param key the property name.
   * @param defaultValue default value.
   * @return the value of the
   *         <code>key</code> property or the default value if the property
   *         does not exist.
   */
  public String getString(String key, String defaultValue) {
    // The default is trimmed as well, so a default of " x " comes back as "x".
    return this.getTrimmed(prop.getProperty(key, defaultValue));
  }

  /**
   * Writes into the shared static properties, so every instance sees the change.
   */
  public void setProperty(String key, String value){
     prop.put(key, value);
  }

  public int getInt(String key, int defaultValue) {
    // A missing key gives null, which Integer.parseInt rejects with NumberFormatException, so both
    // an absent and a non-numeric value yield defaultValue. A value of " 42 " trims to 42.
    String property = this.getTrimmed(prop.getProperty(key));
    int value;
    try{
      value = Integer.parseInt(property);
    }catch(NumberFormatException e){
      value = defaultValue;
    }

    return value;
  }

  public Double getDouble(String key, Double defaultValue) {
    String property = this.getTrimmed(prop.getProperty(key));
    if (property == null) {
      return defaultValue;
    }
    Double value;
    try{
      value = Double.parseDouble(property);
    }catch(NumberFormatException e){
      value = defaultValue;
    }

    return value;
  }

  public String getString(String key) {
    return this.getTrimmed(prop.getProperty(key));
  }

  public String getConfigurer(String stack) {
    return configurerProps.getProperty(stack);
  }

  public boolean containsProperty(String key) {
    return prop.containsKey(key);
  }

  public boolean getBoolean(String key, boolean defaultValue){
    String valueString = this.getTrimmed(this.getString(key));
    if (null == valueString || "".equals(valueString)) {
      return defaultValue;
    }

    // Case is ignored: " TRUE " is trimmed and lowered to "true" and returns true, while "yes" or
    // "1" fall through to defaultValue.
    valueString = valueString.toLowerCase(Locale.US);
    if ("true".equals(valueString)) {
      return true;
    } else if ("false".equals(valueString)) {
      return false;
    } else {
      return defaultValue;
    }
  }

  public String getTrimmed(String value){
    if( value == null){
      return null;
    }

    return value.trim();
  }
}
