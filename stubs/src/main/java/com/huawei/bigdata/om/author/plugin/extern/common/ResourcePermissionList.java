/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): one page of resource
 * permissions and the number of sub-resources in all pages.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

import java.util.List;

public class ResourcePermissionList {
    private List<ResourcePermission> resourceList;

    private long totalSubResourceNumber;

    public ResourcePermissionList() {
    }

    public ResourcePermissionList(List<ResourcePermission> resourceList, long totalSubResourceNumber) {
        this.resourceList = resourceList;
        this.totalSubResourceNumber = totalSubResourceNumber;
    }

    public List<ResourcePermission> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<ResourcePermission> resourceList) {
        this.resourceList = resourceList;
    }

    public long getTotalSubResourceNumber() {
        return totalSubResourceNumber;
    }

    public void setTotalSubResourceNumber(long totalSubResourceNumber) {
        this.totalSubResourceNumber = totalSubResourceNumber;
    }
}
