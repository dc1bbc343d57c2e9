/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): a resource with its privileges,
 * name to granted, and how each is shown.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

import java.util.Map;

public class ResourcePermission {
    private Resource resource;

    private Map<String, Boolean> permissions;

    private Map<String, PermissionViewDetail> permissionViewDetails;

    public ResourcePermission() {
    }

    public ResourcePermission(Resource resource, Map<String, Boolean> permissions) {
        this.resource = resource;
        this.permissions = permissions;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        this.permissions = permissions;
    }

    public Map<String, PermissionViewDetail> getPermissionViewDetails() {
        return permissionViewDetails;
    }

    public void setPermissionViewDetails(Map<String, PermissionViewDetail> permissionViewDetails) {
        this.permissionViewDetails = permissionViewDetails;
    }
}
