/*
 * Configures the inherited Hive permission manager for service number 4; the constructor computes
 * the three derived names once and stores them in inherited fields.
 */
package com.huawei.security.aos.plugin.extern.hive;

public class HiveAOSManager4 extends AbstractHivePermissionManager {
    public HiveAOSManager4() {
        numOfService = 4;
        hiveComponent = getComponent();
        hiveRole = getHiveRole();
        hiveServerName = getHiveServerName();
    }

    @Override
    protected String getComponent() {
        return HiveAOSConst.COMPONENT_HIVE + numOfService;
    }

    @Override
    protected String getHiveRole() {
        return HiveAOSConst.ROLE_HIVESERVER + numOfService;
    }

    /**
     * Returns SERVICE_NAME_HIVE followed by "4"; changing numOfService after construction would
     * change this result but not the already stored hiveServerName field.
     */
    @Override
    protected String getHiveServerName() {
        return HiveAOSConst.SERVICE_NAME_HIVE + numOfService;
    }
}
