package com.huawei.security.upload.util;

import com.huawei.security.upload.SecurityConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置属性缓存类：保存当前上传文件配置
 */
public final class ConfigurationCache {
    private static final int INITIAL_CAPACITY = 6;

	/**
	 * This static state is shared by every user of this class in the same class loader; only
	 * access to the flag map is synchronized.
	 */
	private static Map<String, TimedDeletionFlag> cleanThreadMap
        = new HashMap<String, TimedDeletionFlag>(INITIAL_CAPACITY);

    private static SecurityConfiguration configuration;
    private static String propertyFile;

	private ConfigurationCache() {

	}

    /**
     * 获取当前配置
     *
     * @return 配置信息
     */
    public static SecurityConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * 设置当前配置
     *
     * @param configuration
     *            parament
     */
    public static void setConfiguration(SecurityConfiguration configuration) {
        ConfigurationCache.configuration = configuration;
    }

    /**
     * 获取当前配置文件信息
     *
     * @return 配置详细地址
     */
    public static String getPropertyFile() {
        return propertyFile;
    }

    /**
     * 设置当前配置文件路径
     *
     * @param propertyFile
     *            parament
     */
    public static void setPropertyFile(String propertyFile) {
        ConfigurationCache.propertyFile = propertyFile;
    }

    /**
     * 清理Thread获取
     *
     * @param propertyFileName
     *            配置文件
     * @return 清理Thread
     */
	public static synchronized TimedDeletionFlag getCleanThread(String propertyFileName) {
		// Creates one flag per property file name on first request and returns that same flag
		// afterwards. A null name is a valid key.
		if (cleanThreadMap.containsKey(propertyFileName)) {
			return cleanThreadMap.get(propertyFileName);
		}
		TimedDeletionFlag clearThread = new TimedDeletionFlag();
		cleanThreadMap.put(propertyFileName, clearThread);
		return clearThread;
	}
}
