/*
 * Loads per-language metric display names and descriptions from locale property files under the
 * Tomcat web application, then serves them by language and metric key. A static initializer fixes
 * the file directory and the language-to-file tables, seeds empty en-us and zh-cn maps, and loads
 * both languages once. Lookups reload all files while either language map is empty and fall back
 * to en-us for other languages.
 */
package com.huawei.bigdata.om.controller.api.common.utils;

import com.huawei.bigdata.om.common.utils.FileUtil;
import com.huawei.bigdata.om.controller.api.common.data.MonitorMetricInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监控指标对应的信息
 *
 */
public class MonitorMetricUtil {
    private static final Logger LOG = LoggerFactory.getLogger(MonitorMetricUtil.class);

    /**
     * Set once in the static block from OM_TOMCAT_HOME, and it stays empty when that variable is
     * unset.
     */
    private static String LOCAL_PATH = "";
    private static final String METRIC_KEY = "metric.";
    private static final String METRIC_KEY_SEPARATOR = "\\.";

    private static Map<String, String> metricLanNameMap = new HashMap<>();
    private static Map<String, String> metricLanDescMap = new HashMap<>();
    /**
     * Per-language maps are replaced whole by reLoadConf rather than edited in place, so a reader
     * sees either the old set or the new set for a language.
     */
    private static Map<String, Map<String, MonitorMetricInfo>> metricPropertyMap = new ConcurrentHashMap<>();

    static {
        // 显示名和描述文件所在目录   webapps/web/WEB-INF/classes/locale/
        if (!StringUtils.isEmpty(EnvUtil.getOmTomcatHome())) {
            LOCAL_PATH = EnvUtil.getOmTomcatHome() + "/webapps/web/WEB-INF/classes/locale/";
        } else {
            LOG.error("Local path is not exist.");
        }
        metricLanNameMap.put("zh-cn", "messages_metric_cn.properties");
        metricLanNameMap.put("en-us", "messages_metric.properties");
        metricLanDescMap.put("zh-cn", "description_metric_cn.properties");
        metricLanDescMap.put("en-us", "description_metric.properties");

        // Both language maps must exist before reLoadConf runs. It replaces the map of every key
        // of metricLanNameMap, and getMetricProperty reads the en-us and zh-cn maps directly.
        metricPropertyMap.put("en-us", new HashMap<String, MonitorMetricInfo>());
        metricPropertyMap.put("zh-cn", new HashMap<String, MonitorMetricInfo>());
        reLoadConf();
    }

    /**
     * 重新加载指标显示名和描述文件
     */
    private static synchronized int reLoadConf() {
        // 获取中文和英文指标信息
        for (String lan : metricLanNameMap.keySet()) {
            Map<String, MonitorMetricInfo> lanMap = new HashMap<>();
            String metricNameFile = metricLanNameMap.get(lan);
            String metricDescFile = metricLanDescMap.get(lan);

            Map<String, String> metricNameMap = getMetricProFromFile(LOCAL_PATH + File.separator + metricNameFile);
            Map<String, String> metricDescMap = getMetricProFromFile(LOCAL_PATH + File.separator + metricDescFile);
            MonitorMetricInfo property = null;
            // Only keys found in the name file produce entries. A key missing from the description
            // file gets a null description.
            for (Map.Entry<String, String> entry : metricNameMap.entrySet()) {
                String metricName = entry.getKey();
                property = new MonitorMetricInfo();
                property.setMetricDisplayName(metricNameMap.get(metricName));
                property.setMetricDescription(metricDescMap.get(metricName));

                lanMap.put(metricName, property);
            }
            // The map is built fully before being published. A failed file read therefore leaves
            // this language with an empty map, which makes the next lookup reload.
            metricPropertyMap.put(lan, lanMap);
            LOG.info("load {} conf, length is {}.", lan, lanMap.size());
        }
        // Always 0, and the shown callers ignore it.
        return 0;
    }

    /**
     * getMetricProFromFile
     *
     * @param fileName String
     * @return Map
     */
    private static Map<String, String> getMetricProFromFile(String fileName) {
        Map<String, String> metricProMap = new HashMap<>();
        Properties pro = FileUtil.loadProperties(fileName);
        // A null result is treated as a load failure and yields an empty map rather than an
        // exception.
        if (null == pro) {
            LOG.error("load properties failed, fileName={}.", fileName);
            return metricProMap;
        }

        for (Map.Entry<Object, Object> entry : pro.entrySet()) {
            String keys = entry.getKey().toString();
            if (keys.contains(METRIC_KEY)) {
                // Keys are split on dots and the second segment is kept. "metric.cpu_usage" maps
                // to "cpu_usage", while "metric.cpu.usage" maps to "cpu". A key with nothing after
                // "metric." splits into one part and is skipped.
                String[] key = keys.split(METRIC_KEY_SEPARATOR);
                if (key.length > 1) {
                    String value = entry.getValue().toString();
                    metricProMap.put(key[1], value);
                }
            }
        }

        return metricProMap;
    }

    public static MonitorMetricInfo getMetricProperty(String lan, String key) {
        // While either language has no entries, every lookup rereads all files while holding the
        // class lock taken by reLoadConf.
        if (metricPropertyMap.get("en-us").isEmpty() || metricPropertyMap.get("zh-cn").isEmpty()) {
            // 初始化失败的话，重新加载
            reLoadConf();
        }
        // A null or unknown language falls back to en-us, and an unknown key returns null.
        if (null != lan && metricPropertyMap.containsKey(lan)) {
            return metricPropertyMap.get(lan).get(key);
        } else {
            return metricPropertyMap.get("en-us").get(key);
        }
    }
}
