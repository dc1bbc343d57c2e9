/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): how the manager shows one
 * privilege of a resource.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

public class PermissionViewDetail {
    private boolean alterable;

    private boolean deepPerm;

    public boolean isAlterable() {
        return alterable;
    }

    public void setAlterable(boolean alterable) {
        this.alterable = alterable;
    }

    public void setDeepPerm(boolean deepPerm) {
        this.deepPerm = deepPerm;
    }
}
