/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): a resource by its own name,
 * its full (dotted) name and its type.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

public class Resource {
    private String resourceName;

    private String resourceFullName;

    private String resourceType;

    public Resource() {
    }

    public Resource(String resourceName, String resourceFullName, String resourceType) {
        this.resourceName = resourceName;
        this.resourceFullName = resourceFullName;
        this.resourceType = resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceFullName() {
        return resourceFullName;
    }

    public void setResourceFullName(String resourceFullName) {
        this.resourceFullName = resourceFullName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public String toString() {
        return resourceType + ":" + resourceFullName;
    }
}
