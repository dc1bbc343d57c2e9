/*
 * Resolves installation, data, log and configuration paths and deployment flags from one
 * environment map. The map starts as the process environment and can be swapped through setOMMENV.
 * Most accessors look up a single variable and return null when it is unset. Derived paths build
 * on those lookups: component directories under BIGDATA_HOME from a stack's baseline name, and
 * per-module temporary directories under BIGDATA_DATA_HOME/Manager. Boolean flags parse the
 * variable text, so an unset value reads as false.
 */
package com.huawei.bigdata.om.controller.api.common.utils;

import com.huawei.bigdata.om.controller.api.common.patch.ClusterVersion;
import com.huawei.bigdata.om.controller.api.common.patch.Version;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装系统变量
 *
 */
public class EnvUtil {


    private static final Logger LOG = LoggerFactory.getLogger(EnvUtil.class);


    /**
     * Captured once at class load. Every getter except getValue reads this map, so a map passed to
     * setOMMENV changes what all of them return from then on.
     */
    private static Map<String, String> ommEnv = System.getenv();

    /**
     * Paired with UNDERLINE in getComponentBasePath, so a baseline name containing spaces maps to
     * a directory name without them.
     */
    private static final CharSequence BLANK = " ";

    // 判断版本文件夹名称时，将空格替换为“_”
    private static final CharSequence UNDERLINE = "_";

    /**
     * Fixed directory placed between BIGDATA_DATA_HOME and each module name in the temporary data
     * paths.
     */
    private static final String OM_TMP_DATA_PATH = "Manager";


    /**
     * Stores the caller's map reference, so later changes to that map are also seen by the
     * getters.
     */
    public static void setOMMENV(Map<String, String> ommEnv) {
        EnvUtil.ommEnv = ommEnv;
    }

    /**
     * Like the getters below, this is a plain lookup with no default or trimming, returning null
     * when the variable is absent.
     */
    public static String getControllerConfHome()
    {
        return ommEnv.get("CONTROLLER_CONF_HOME");
    }

    public static String getOmaRunPath()
    {
        return ommEnv.get("OMA_RUN_PATH");
    }
    public static String getNodeAgentHome()
    {
        return ommEnv.get("NODE_AGENT_HOME");
    }
    public static String getOmsTempPath()
    {
        return ommEnv.get("OMS_TMP_PATH");
    }
    public static String getOmaTempPath()
    {
        return ommEnv.get("OMA_TMP_PATH");
    }
    public static String getAosCompoWatchDir()
    {
        return ommEnv.get("AOS_COMPONENT_WATCH_DIR");
    }
    public static String getBigdataDataHome()
    {
        return ommEnv.get("BIGDATA_DATA_HOME");
    }
    public static String getManagerDataHome() { return ommEnv.get("BIGDATA_MANAGER_DATA_HOME");}
    public static String getOmsCurWorkspace()
    {
        return ommEnv.get("OMS_CUR_WORKSPACE");
    }
    public static String getOmTomcatHome()
    {
        return ommEnv.get("OM_TOMCAT_HOME");
    }
    public static String getBigdataHome()
    {
        return ommEnv.get("BIGDATA_HOME");
    }
    public static String getOmsDataPath()
    {
        return ommEnv.get("OMS_DATA_PATH");
    }
    public static String getJreHome()
    {
        return ommEnv.get("JRE_HOME");
    }
    public static String getDbseverHome()
    {
        return ommEnv.get("DBSERVER_HOME");
    }
    public static String getCertPwdPath()
    {
        return ommEnv.get("CERT_PWD_PATH");
    }
    public static String getOmaPluginPath()
    {
        return ommEnv.get("OMA_PLUGIN_PATH");
    }
    public static String getOmaDataPath()
    {
        return ommEnv.get("OMA_DATA_PATH");
    }
    public static String getKeytabSciptPath()
    {
        return ommEnv.get("KEYTAB_SCRIPT_PATH");
    }
    public static String getOmsIdleWorkspace()
    {
        return ommEnv.get("OMS_IDLE_WORKSPACE");
    }
    public static String getOmaConfPath()
    {
        return ommEnv.get("OMA_CONF_PATH");
    }
    public static String getBigdataLogHome()
    {
        return ommEnv.get("BIGDATA_LOG_HOME");
    }
    public static String getOmsRunPath()
    {
        return ommEnv.get("OMS_RUN_PATH");
    }
    public static String getJavaHome()
    {
        return ommEnv.get("JAVA_HOME");
    }
    public static String getOmsConfPath()
    {
        return ommEnv.get("OMS_CONF_PATH");
    }
    public static String getAgentKeyPath()
    {
        return ommEnv.get("AGENT_KEY_PATH");
    }
    public static String getOmaLogPath()
    {
        return ommEnv.get("OMA_LOG_PATH");
    }
    public static String getGaussHome()
    {
        return ommEnv.get("GAUSSHOME");
    }
    public static String getBaseDir()
    {
        return ommEnv.get("BASE_DIR");
    }
    public static String getOmHttpdHome()
    {
        return ommEnv.get("OM_HTTPD_HOME");
    }
    public static String getControllerHome()
    {
        return ommEnv.get("CONTROLLER_HOME");
    }
    public static String getOmsKeyPath()
    {
        return ommEnv.get("OMS_KEY_PATH");
    }
    public static String getOmsBackupPath()
    {
        return ommEnv.get("OMS_BACKUP_PATH");
    }
    public static String getOmsPluginPath()
    {
        return ommEnv.get("OMS_PLUGIN_PATH");
    }
    public static String getOmaPath()
    {
        return ommEnv.get("OMA_PATH");
    }
    public static String getOmsLogPath()
    {
        return ommEnv.get("OMS_LOG_PATH");
    }
    public static String getGaussData()
    {
        return ommEnv.get("GAUSSDATA");
    }
    public static String getUserHome()
    {
        // Reads HOME from the shared map, so it follows setOMMENV rather than the JVM's user.home
        // property.
        return ommEnv.get("HOME");
    }

    /**
     * 获取系统中输入的variableName对应的值
     *
     * @param variableName 名字
     * @return 变量值
     */
    public static String getEnvValue(String variableName) {
        String returnValue = null;
        // A null or empty name is rejected before the lookup with a logged error, and it returns
        // null just as an unknown name would.
        if (StringUtils.isEmpty(variableName)) {
            LOG.error("This env is not found in omm env maps.");
            return null;
        }
        returnValue = ommEnv.get(variableName);
        return returnValue;
    }

    /**
     * 通过制定的变量名来拿变量值
     *
     * @param variableName 变量名
     * @return 值
     */
    public static String getValue(String variableName) {
        if (StringUtils.isEmpty(variableName)) {
            LOG.error("This env is not found in omm env maps.");
            return null;
        }
        // Unlike getEnvValue, this reads the live process environment, so a map set through
        // setOMMENV has no effect here.
        return System.getenv(variableName);
    }

    /**
     * 根据集群名字获取组件的根目录
     *
     * @param stackName 集群名字
     * @return 组件根目录
     */
    public static String getComponentBasePath(String stackName) {
        if (StringUtils.isEmpty(stackName)) {
            LOG.error("Get components base path failed, stack name is empty.");
            return "";
        }
        // The baseline name comes from ClusterVersion and its spaces become underscores. For
        // example, with BIGDATA_HOME=/opt/bd on Unix, a baseline of "Stack 1.0" gives
        // /opt/bd/Stack_1.0 with no trailing separator.
        Version version = new ClusterVersion(stackName);
        String baseLineVersion = version.getBaselineStack();
        String stackDirName = baseLineVersion.replace(BLANK, UNDERLINE);
        return getBigdataHome() + File.separator + stackDirName;
    }

    /**
     * 获取健康检查数据的根目录
     *
     * @return BIGDATA_DATA_HOME/Manager/healthcheck/
     */
    public static String getHealthCheckDataRootPath() {
        // The result carries a trailing separator, as in BIGDATA_DATA_HOME/Manager/healthcheck/,
        // or is an empty string when BIGDATA_DATA_HOME is unset.
        String HEALTHCHECK_MODULE_NAME = "healthcheck";
        return getOmTmpDataRootPath(HEALTHCHECK_MODULE_NAME);
    }

    public static String getMonitorDumpDataRootPath() {
        String MONITOR_DUMP_MODULE_NAME = "monitor/dump";
        return getOmTmpDataRootPath(MONITOR_DUMP_MODULE_NAME);
    }

    public static String getPatchDataRootPath() {
        String PATCH_UPLOAD_MODULE_NAME = "patch/temp";
        return getOmTmpDataRootPath(PATCH_UPLOAD_MODULE_NAME);
    }

    public static String getLogsDataRootPath() {
        String LOG_COLLECT_MODULE_NAME = "temp/logs";
        return getOmTmpDataRootPath(LOG_COLLECT_MODULE_NAME);
    }

    private static String getOmTmpDataRootPath(String moduleName) {
        String omTmpDataRoot = getBigdataDataHome();
        // An unset or empty BIGDATA_DATA_HOME yields an empty string after a warning, instead of a
        // path relative to the working directory.
        if (StringUtils.isEmpty(omTmpDataRoot)) {
            LOG.warn("need bigdata_home to create om tmp data root path, but EnvUtil.getBigdataDataHome return empty.");
            return "";
        }
        // Joins the root, Manager and the module name with the platform separator and adds one at
        // the end. For example, /srv/data with "temp/logs" gives /srv/data/Manager/temp/logs/,
        // keeping the slash inside the module name as written.
        return String.format("%s%s%s%s%s%s"
                , omTmpDataRoot
                , File.separator, OM_TMP_DATA_PATH
                , File.separator, moduleName
                , File.separator);
    }

    /**
     * Applies the same empty check as getOmTmpDataRootPath but stops at the Manager level, for
     * example /srv/data/Manager/.
     */
    public static String getOmTmpDataRootPathForDownload() {
        String omTmpDataRoot = getBigdataDataHome();
        if (StringUtils.isEmpty(omTmpDataRoot)) {
            LOG.warn("need bigdata_home to create om tmp data root path, but EnvUtil.getBigdataDataHome return empty.");
            return "";
        }
        return String.format("%s%s%s%s"
                , omTmpDataRoot
                , File.separator, OM_TMP_DATA_PATH
                , File.separator);
    }

    public static boolean getIsCloudMKIMAGE() {
        // Boolean.valueOf returns true only for "true" in any letter case. An unset variable
        // (null) or any other text gives false, and spaces are not trimmed here.
        return Boolean.valueOf(ommEnv.get("CLOUD_MK_IMAGE"));
    }
    public static boolean getIsCloudDepoly() {
        return Boolean.valueOf(ommEnv.get("CLOUD_DEPOLY"));
    }
    public static boolean getIsSecurityCloudDepoly() {
        return Boolean.valueOf(ommEnv.get("CLOUD_SECURITY_DEPOLY"));
    }

    /**
     * 获取部署包标记
     */
     public static boolean isRPMDepoly() {
        // Trims first, so " true " counts as true here while the cloud flags above read it as
        // false. Trimming null gives null, which parses as false.
        return Boolean.valueOf(StringUtils.trim(ommEnv.get("RPM_DEPOLY")));
    }

}
