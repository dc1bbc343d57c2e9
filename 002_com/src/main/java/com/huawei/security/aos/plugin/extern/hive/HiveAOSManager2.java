/*
 * Repeats the same pattern for service number 2: the number is stored first, then each name is
 * built as a constant followed by the digit, so the component name ends in "2".
 */
package com.huawei.security.aos.plugin.extern.hive;

public class HiveAOSManager2 extends AbstractHivePermissionManager {
    public HiveAOSManager2() {
        // If this were assigned after the getter calls, the names would be built from whatever
        // value numOfService held before.
        numOfService = 2;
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
