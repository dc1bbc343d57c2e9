/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): privileges to set on a resource,
 * name to grant (true) or revoke (false).
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

public class ResourceSetPermission {
    private final ResourcePermission resPerm;

    private final RecursiveType recursiveType;

    public ResourceSetPermission(ResourcePermission resPerm, RecursiveType recursiveType) {
        this.resPerm = resPerm;
        this.recursiveType = recursiveType;
    }

    public ResourcePermission getResPerm() {
        return resPerm;
    }
}
