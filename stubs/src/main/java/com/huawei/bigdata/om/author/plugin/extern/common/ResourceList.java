/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): one page of resources and the
 * number of sub-resources in all pages.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

import java.util.List;

public class ResourceList {
    private List<Resource> resourceList;

    private long totalSubResourceNumber;

    public List<Resource> getResourceList() {
        return resourceList;
    }

    public void setResourceList(List<Resource> resourceList) {
        this.resourceList = resourceList;
    }

    public long getTotalSubResourceNumber() {
        return totalSubResourceNumber;
    }

    public void setTotalSubResourceNumber(long totalSubResourceNumber) {
        this.totalSubResourceNumber = totalSubResourceNumber;
    }
}
