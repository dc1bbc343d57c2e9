/*
 * Configures the inherited Hive permission manager for service number 3 by building its component,
 * role and server names from shared constants plus that number.
 */
package com.huawei.security.aos.plugin.extern.hive;

public class HiveAOSManager3 extends AbstractHivePermissionManager {
    public HiveAOSManager3() {
        numOfService = 3;
        hiveComponent = getComponent();
        hiveRole = getHiveRole();
        hiveServerName = getHiveServerName();
    }

    /**
     * String concatenation turns the int 3 into text, so the result is the constant with "3"
     * appended directly, with no separator.
     */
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
