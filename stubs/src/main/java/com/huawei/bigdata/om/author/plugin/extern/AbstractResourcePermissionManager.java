/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): the base class a resource
 * permission plug-in extends. The host loads the plug-in by class name, calls initPlugin once with its utility,
 * then the permission calls, and cleanupPlugin when it unloads the plug-in.
 */
package com.huawei.bigdata.om.author.plugin.extern;

import com.huawei.bigdata.om.author.plugin.extern.common.Resource;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceDependPermission;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceList;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourcePermissionList;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceSetPermission;
import com.huawei.bigdata.om.author.plugin.extern.common.UserIdentity;
import com.huawei.bigdata.om.author.plugin.extern.util.IAuthomPluginUtil;

import java.util.List;

public abstract class AbstractResourcePermissionManager {

    public AbstractResourcePermissionManager() {
    }

    /** Returns 1 when the plug-in is ready, 0 when it failed. */
    public abstract int initPlugin(String installPath, IAuthomPluginUtil util);

    public abstract ResourcePermissionList getResourcePermission(String modelName, Resource rootResource,
        UserIdentity uid, boolean recursive, long startNum, long resCount, String filter);

    public abstract ResourceList getResources(String modelName, Resource rootResource, long startNum,
        long resCount, String filter);

    /** Returns the entries that could not be set. */
    public abstract List<ResourceSetPermission> setResourcePermission(List<ResourceSetPermission> permissions,
        UserIdentity uid);

    public abstract List<ResourceDependPermission> getDependentPermission(List<ResourceSetPermission> permissions);

    public abstract boolean cleanupPlugin();

    public abstract boolean deleteResourcePermission(UserIdentity uid);
}
