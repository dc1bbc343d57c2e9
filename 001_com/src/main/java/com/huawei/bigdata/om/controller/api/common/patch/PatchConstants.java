/*
 * Shared constants for patch handling: a sync port, HA settings, script paths, file names and
 * property keys.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

public interface PatchConstants {

    int FILE_SYNC_PORT = 20013;

    String HA_CONNECT_IP = "127.0.0.1";

    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000, which fits in an int before it
     * widens to long.
     */
    long HA_SYNC_TIMEOUT = 30 * 60 * 1000;

    String CONTROLLER_HOME = "CONTROLLER_HOME";

    int HA_RESOURCES_ANOMALY = 2;

    /**
     * These paths begin with a slash so they can be appended directly to a home directory, the way
     * BundleHandler appends its launcher path to CONTROLLER_HOME.
     */
    String PATCH_DISTRIBUTOR_REL_DIR = "/packaged-distributables/";

    String COMPRESSION_PATCH = "/sbin/compressionPatch.sh";

    String FORBIT_SWITCH = "/sbin/forbidSwitch.sh";

    String CANCLE_FORBIT_SWITCH = "/sbin/cancelForbidSwitch.sh";

    String GET_OMS_INSTALL_STATUS = "/sbin/patchInstallStatus.sh";

    String GET_OMS_UNINSTALL_STATUS = "/sbin/patchUninstallStatus.sh";
    
	String DELETE_STACK_CONF="/sbin/deleteStackConf.sh";

	String GET_OMS_IP="/sbin/getOMSIP.sh";
    
    String DISTRIBUTOR_PATCHPACKAGE_NAME = "installPatch.tar.gz";

    String ACTIVE_OMS = "active";

    String STANDBY_OMS = "standby";

    int HA_STANDBY_MODE = 1;

    /**
     * Same relative path that BundleHandler appends to CONTROLLER_HOME for its launcher.
     */
    String LAUNCH_SCRIPT = "/sbin/scriptLauncher.sh";

    String DATA_BACKUP_DIR = "/patch/backup/";

    String VERSION_NAME = "VERSION";

    String PATCH_MANIFESTO = "PATCH-MANIFESTO";

    long DISK_UNIT = 1024L;

    /**
     * Numbered apart from HA_STANDBY_MODE: standby is 2 here but 1 there.
     */
    int ACTIVE_OMS_STATE = 1;

    int STANDBY_OMS_STATE = 2;

    /**
     * Property keys, all grouped under the "patch." prefix.
     */
    String PATCH_OS_VERSION_KEY = "patch.os.version";

    String PATCH_VERSION_KEY = "patch.version";

    String PATCH_MAXSIZE_KEY = "patch.maxsize";

    String CLOUD_PATCH_VERSION_KEY = "patch.cloud.version";
}
