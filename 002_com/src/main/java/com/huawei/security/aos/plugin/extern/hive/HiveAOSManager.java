/*
 * Configures the inherited Hive permission manager for the Hive component. The constructor sets
 * numOfService to 0 and stores "Hive", "HiveServer" and "hive", the results of the three
 * overrides, in inherited fields.
 */
package com.huawei.security.aos.plugin.extern.hive;

public class HiveAOSManager extends AbstractHivePermissionManager {

    @Override
    protected String getComponent() {
        return HiveAOSConst.COMPONENT_HIVE;
    }

    @Override
    protected String getHiveRole() {
        return HiveAOSConst.ROLE_HIVESERVER;
    }

    @Override
    protected String getHiveServerName() {
        return HiveAOSConst.SERVICE_NAME_HIVE;
    }

    public HiveAOSManager() {
        numOfService = 0;
        hiveComponent = getComponent();
        hiveRole = getHiveRole();
        hiveServerName = getHiveServerName();
    }
}
