/*
 * Reads a version string from the first line of a VERSION file, either at a given path or at the
 * controller's fixed etc/om/VERSION location.
 */
package com.huawei.bigdata.om.controller.api.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VERSION 文件读取工具类
 *
 */
public class VersionFileReader {

    private static final Logger LOG = LoggerFactory.getLogger(VersionFileReader.class);

    /**
     * VERSION文件路径
     */
    private static final String VERSION_FILE = EnvUtil.getControllerHome() + File.separator +
            "etc" + File.separator + "om" + File.separator + "VERSION";

    /**
     * 读取 VERSION 文件, 获取版本信息
     *
     * @param versionFile 文件路径
     * @return 版本信息，读取失败或为空时返回null
     */
    public static String getVersion(String versionFile) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(versionFile));
            // Only the first line counts. A line holding only spaces passes the empty check and is
            // returned as an empty string after trimming.
            String s = br.readLine();
            if (StringUtils.isEmpty(s)) {
                return null;
            } else {
                return StringUtils.trim(s);
            }
        } catch (Exception e) {
            // Any failure, including a missing file, is logged and turned into null.
            LOG.error("Error occurred during read VERSION file.", e);
            return null;
        } finally {
            IOUtils.closeQuietly(br);
        }
    }

    public static String getManagerVersion() {
        // The path was fixed when this class loaded, from CONTROLLER_HOME as it was then, so a
        // later setOMMENV call does not change it.
        return getVersion(VERSION_FILE);
    }

}
