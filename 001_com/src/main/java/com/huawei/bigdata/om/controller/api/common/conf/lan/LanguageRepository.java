/*
 * Loads one Properties table per language when the class initializes, reading files named
 * res_<lan>.properties from the lan directory under EnvUtil.getControllerConfHome(). Lookups
 * resolve a resource ID to text, fall back to the English table for an unknown language, and can
 * format arguments with String.format. The getAll* methods return one string per loaded language,
 * and getDescription renders a DescriptionCollection. packMessage and the unPack methods join a
 * resource ID and its arguments with "#@@#" into one string and split it back.
 */
package com.huawei.bigdata.om.controller.api.common.conf.lan;

import com.huawei.bigdata.om.common.utils.FileUtil;
import com.huawei.bigdata.om.controller.api.common.utils.EnvUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguageRepository {
  private static final Logger LOG = LoggerFactory
      .getLogger(LanguageRepository.class);
  // key: lan
  private static final HashMap<String, Properties> lanPropertiesMap = new HashMap<String, Properties>();
  
  public static final String ENGLISH = "en-us";
  public static final String CHINESE = "zh-cn";
  // set default lan as ENGLISH
  public static final String DEFAULT_LAN = ENGLISH;
  /**
   * Group 1 captures the text between "res_" and "properties": "res_zh-cn.properties" gives
   * "zh-cn".
   */
  private static final String REGEX = "res_(.+).properties";
  private static final Pattern LAN_RES_FILE_NAME_PATTERN = Pattern.compile(REGEX);
  // this dir contains all language files
  public static final String LAN_RES_DIR_NAME = "lan";
  /**
   * split also reads this as a regular expression, but none of these characters is special there,
   * so it matches literally.
   */
  private static final String SEPARATOR_PACK = "#@@#";

  /*
   * load LAN_RES files
   */
  static {
    // get all files in the language directory; only res_*.properties yield a language
    String lanPropertiesDir = EnvUtil.getControllerConfHome()
        + File.separator + LAN_RES_DIR_NAME;
    File[] lanFiles = FileUtil.getAllFilesInDir(lanPropertiesDir);

    // A missing or empty directory leaves the map empty; the default-language check below then
    // throws, so class initialization fails with ExceptionInInitializerError and every later use
    // of the class fails too.
    if (null == lanFiles || 0 == lanFiles.length) {
      LOG.error("Failed to get all files in language file directory.");
    } else {
      lanPropertiesMap.clear();

      for (File lanFile : lanFiles) {
        String filePath = FileUtil.getCanonicalPath(lanFile);
        String lan = getLanFromFileName(lanFile.getName());

        if (null != lan) {
          Properties prop = FileUtil.loadProperties(filePath);
          if (prop != null) {
            lanPropertiesMap.put(lan, prop);
          } else {
            LOG.error("Failed to load properties from language file.");
          }
        }
      }
    }

    // check if default lan is loaded
    if (!lanPropertiesMap.containsKey(DEFAULT_LAN)) {
      // English must be present because every lookup in an unknown language falls back to it.
      throw new IllegalArgumentException(
          "Failed to load properties of default language " + DEFAULT_LAN);
    }
  }

  private LanguageRepository() {
  }

  /**
   * get language resource by id with given language
   */
  public static String getLanResById(String lan, String id) {

    // A null or unloaded language uses the default table, and a key with no entry returns the ID
    // itself. The ID is then logged, so a missing translation shows the raw key rather than
    // failing.
    Properties prop = lanPropertiesMap.get(lan);
    // Return DEFAULT_LAN value if null
    if (null == prop) {
      prop = lanPropertiesMap.get(DEFAULT_LAN);
    }

    String lanRes = prop.getProperty(id);
    if (null == lanRes) {
      LOG.warn("Can not find lanRes, id={}, lan={}.", id, lan);
      return id;
    }
    return lanRes;
  }
  
  /**
   * Get the language resource by id with given language and parameter value.
   * @param lan
   * @param id  the key of the resources information.
   * @param args The format parameter.
   * @return
   */
  public static String getLanResById(String lan, String id, Object... args) {
      
      // The looked-up text serves as the format string: if "x" maps to "Host %s failed" and args
      // is ["h1"], the result is "Host h1 failed". An unknown ID is used as the format string
      // itself.
      String res = getLanResById(lan, id);
      return String.format(res, args);
  }
  
  /**
   * get language resource by id for all language
   */
  public static HashMap<String, String> getAllLanResById(String id) {
    // One entry per loaded language, each resolved independently with the default-table fallback.
    String[] allLan = getAllLan();
    HashMap<String, String> lanResMap = new HashMap<String, String>();
    
    if (null != allLan) {
      for (String lan : allLan) {
        lanResMap.put(lan, getLanResById(lan, id));
      }
    }
    
    return lanResMap;
  }

  /**
   * get formatted language resource by id for all language
   */
  public static HashMap<String, String> getAllLanResById(String id,
      Object... args) {
    String[] allLan = getAllLan();
    HashMap<String, String> lanResMap = new HashMap<String, String>();
    
    if (null != allLan) {
      for (String lan : allLan) {
        lanResMap.put(lan, getLanResById(lan, id, args));
      }
    }
    
    return lanResMap;
  }
  
  /**
   * get all the languages supported
   */
    public static String[] getAllLan() {
        // A snapshot of the map keys, in HashMap iteration order rather than file load order.
        String[] allLan = new String[lanPropertiesMap.keySet().size()];
        return lanPropertiesMap.keySet().toArray(allLan);
    }
  
    /**
     * get the language from a lan properties file's name with given pattern
     */
    public static String getLanFromFileName(String fileName) {
        // Only names matching the pattern yield a language; anything else, including other files
        // in the directory, gives null and is logged.
        if (StringUtils.isEmpty(fileName)) {
            LOG.error("Input fileName is empty. Return null.");
            return null;
        }

        Matcher m = LAN_RES_FILE_NAME_PATTERN.matcher(fileName);
        if (m.find()) {
            return m.group(1);
        } else {
            LOG.error("Input fileName is illegal. Return null.");
            return null;
        }
    }

    /**
     * get all language resource by Description.
     */
    public static HashMap<String, String> getAllLanResByDescription(
      DescriptionCollection descriptionCollection) {
        String[] allLan = getAllLan();
        HashMap<String, String> lanResMap = new HashMap<String, String>();

        if (allLan == null) {
            LOG.warn("Get ALL lan is null.");
            return lanResMap;
        }

        // Each language renders the whole collection separately, so the result has one complete
        // sentence per language.
        for (String lan : allLan) {
            lanResMap.put(lan, getDescription(lan, descriptionCollection));
        }
        return lanResMap;
    }

    public static String getDescription(String lan,
            DescriptionCollection descriptionCollection) {
        // Descriptions are resolved one by one and joined by single spaces, then the trailing
        // space is trimmed: "A" and "B" become "A B". A null collection or list gives "".
        if (descriptionCollection == null || descriptionCollection.getDescriptions() == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for(Description des: descriptionCollection.getDescriptions()) {
            Object[] argsList = des.getArgs();
            // Descriptions without args skip String.format, so a '%' in their text is kept as it
            // is.
            if (argsList == null) {
                result.append(getLanResById(lan, des.getResID())).append(" ");
            } else {
                result.append(getLanResById(lan, des.getResID(), des.getArgs())).append(" ");
            }
        }
        return result.toString().trim();
    }

    /**
     * format the string with resid and args. format is "resid#@@#args[0]...". "#@@#"
     * is hard code.
     *
     * @param resid the resource file key.
     * @param args The parameters of internationalization resources
     * @return
     */
    public static String packMessage(String resid, Object ... args) {
        // packMessage("r", 1, "x") gives "r#@@#1#@@#x"; each argument is turned to text by append,
        // so a null argument becomes "null", and a null args array returns resid alone.
        StringBuffer buff = new StringBuffer(resid);
        if (args == null) {
            return buff.toString();
        }

        for (Object arg : args) {
            buff.append(SEPARATOR_PACK).append(arg);
        }

        return buff.toString();
    }

    /**
     * split the string to Object[]. If input is empty, return empty Object[].
     */
    public static Object[] unPackMessage(String message) {
        // The result is declared Object[] but holds only Strings, so unpacked arguments come back
        // as text, not their original types; trailing empty pieces are dropped by split.
        if (StringUtils.isEmpty(message)) {
            return new String[] {};
        }

        return message.split(SEPARATOR_PACK);
    }

    /**
     * get the resource id part of a packed message
     */
    public static String unPackMessageForResid(String message) {
        Object[] packedMessage = unPackMessage(message);
        // Only null or empty input reaches this branch, and it is returned unchanged; otherwise
        // the first piece is the resource ID.
        if (packedMessage.length == 0) {
            return message;
        }
        return String.valueOf(packedMessage[0]);
    }

    /**
     * get the argument part of a packed message
     */
    public static Object[] unPackMessageForArgs(String message) {
        Object[] packedMessage = unPackMessage(message);
        // Copies every piece after the first: "r#@@#a#@@#b" gives ["a","b"], and a bare resource
        // ID gives an empty array.
        if (packedMessage.length <= 1) {
            return new String[] {};
        }

        String[] args = new String[packedMessage.length - 1];
        System.arraycopy(packedMessage, 1, args, 0, args.length);

        return args;
    }
}
