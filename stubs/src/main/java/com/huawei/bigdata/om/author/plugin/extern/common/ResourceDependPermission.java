/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): privileges of one component
 * that other privileges depend on.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

import java.util.List;

public class ResourceDependPermission {
    private String componentName;

    private List<ResourceSetPermission> permissions;

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public List<ResourceSetPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<ResourceSetPermission> permissions) {
        this.permissions = permissions;
    }
}
