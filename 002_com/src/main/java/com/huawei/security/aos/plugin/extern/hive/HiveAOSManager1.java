/*
 * Ties the parent Hive permission handling to service number 1: the constructor sets the number
 * first, then builds the component, role and server names by appending it to shared constants.
 */
package com.huawei.security.aos.plugin.extern.hive;

public class HiveAOSManager1 extends AbstractHivePermissionManager {
    public HiveAOSManager1() {
        // Must be set before the three getter calls below, because each getter appends this number
        // to its constant.
        numOfService = 1;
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

    @Override
    protected String getHiveServerName() {
        return HiveAOSConst.SERVICE_NAME_HIVE + numOfService;
    }
}
