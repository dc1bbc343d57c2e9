/*
 * Connects an authorization-management plugin to Hive metastore privileges through a shared
 * MetaStoreClientProxy held in one field. initPlugin stores the install path and util, opens the
 * proxy and starts a background thread (run) that creates a reserved database and default roles,
 * retrying every minute until every step succeeds. The read methods list databases, tables and
 * columns with filtering and paging, and turn metastore grant records into permission maps; each
 * privilege X pairs with a grant_of_X entry at the same index in HiveAOSConst.PRIVILEGES and
 * PRIVILEGES_GRANT. setResourcePermission checks requests with a validator chain, drops changes
 * already in effect, then issues revoke and grant calls. Most public methods re-run initPlugin
 * first when the proxy field is null.
 */
package com.huawei.security.aos.plugin.extern.hive;

import com.huawei.bigdata.om.author.plugin.extern.AbstractResourcePermissionManager;
import com.huawei.bigdata.om.author.plugin.extern.common.IdentityType;
import com.huawei.bigdata.om.author.plugin.extern.common.PermissionViewDetail;
import com.huawei.bigdata.om.author.plugin.extern.common.RecursiveType;
import com.huawei.bigdata.om.author.plugin.extern.common.Resource;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceDependPermission;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceList;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourcePermission;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourcePermissionList;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceSetPermission;
import com.huawei.bigdata.om.author.plugin.extern.common.UserIdentity;
import com.huawei.bigdata.om.author.plugin.extern.util.IAuthomPluginUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.PrivilegeGrantInfo;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.security.MetaStoreClientProxy;
import org.apache.thrift.TException;

/**
 * Manager for resource permission
 *
 */
public abstract class AbstractHivePermissionManager extends AbstractResourcePermissionManager implements Runnable {
    private static final Log LOG = LogFactory.getLog(AbstractHivePermissionManager.class);
    /**
     * Head of the validator chain that setResourcePermission runs on every non-service request.
     * The static block below puts the grant validator and then the revoke validator behind it, so
     * one doValidate call on this field walks all three in that order.
     */
    private final static PrivValidator nameValidator = new PrivNameValidator();

    static {
        // the names first, then granting grant_of_X needs X, then revoking X needs grant_of_X revoked
        PrivValidator grantValidator = new GrantPrivValidator();
        // The grant validator gets its successor before it is attached to the name validator, so
        // the chain is complete as soon as the class is loaded.
        grantValidator.setNextValidator(new RevokePrivValidator());
        nameValidator.setNextValidator(grantValidator);
    }

    /**
     * Kept with util so validateArgs, setResourcePermission and deleteResourcePermission can call
     * initPlugin again with the same arguments; it stays null until an initPlugin call passes its
     * argument checks.
     */
    private String installPath;
    private IAuthomPluginUtil util;
    /**
     * The one connection used by every read, write and by the background initializer thread. A
     * null value is treated as "not initialized" by the public methods.
     */
    private MetaStoreClientProxy metaStoreClientProxy;

    /**
     * Passed unchanged to MetaStoreClientProxy.getInstance; protected so subclasses can set it
     * before initPlugin runs.
     */
    protected int numOfService = 0;

    // components and roles to get configurations
    // hiveserver is the name used to send request from
    protected String hiveComponent = "Hive";
    /**
     * hiveComponent and hiveRole select where isAuthorizationEnabled reads hive-site.xml.
     * hiveComponent is also the component name on the result of getDependentPermission.
     */
    protected String hiveRole = "HiveServer";
    /**
     * Sent as the grantor name on every grant and revoke, and used to build the grantor principal
     * in run.
     */
    protected String hiveServerName = "hive";

    /**
     * init plugin
     *
     * @param installPath
     * @param util
     * @return 1 on success, 0 on failure
     */
    @Override
    public int initPlugin(String installPath, IAuthomPluginUtil util) {
        LOG.info("Start to init Hive AOS plugin, install path is " + installPath);
        // Invalid arguments return 0 before any field is touched, so the stored path and util from
        // an earlier successful call survive.
        if (null == installPath || "".equals(installPath)) {
            LOG.error("install path is empty:" + installPath);
            return 0;
        }
        if (null == util) {
            LOG.error("IAuthomPluginUtil is null.");
            return 0;
        }
        this.installPath = installPath;
        this.util = util;
        // Closes the previous connection before replacing it, so repeated initialization does not
        // keep an old client open.
        if (null != metaStoreClientProxy) {
            metaStoreClientProxy.close();
        }
        try {
            // Any exception from getInstance is logged and reported as 0; a null instance is also
            // treated as failure below.
            metaStoreClientProxy = MetaStoreClientProxy.getInstance(numOfService, installPath, util);
        } catch (Exception e) {
            LOG.error("Failed to init metastore client", e);
            return 0;
        }

        if (null == metaStoreClientProxy) {
            return 0;
        }
        LOG.info("Init Hive AOS plugin finished, result is success.");

        // Every successful call starts a new thread running run(), so re-initialization from
        // validateArgs or the setters launches another default-privilege pass.
        new Thread(this).start();
        LOG.info("Hive default privilege initializer started.");

        return 1;
    }

    /**
     * Builds one view detail for each privilege the resource type supports, all with the same
     * alterable and deep-permission flags. An unknown type such as "view" or "service" gets an
     * empty map. For example, "table" gives one entry per name in getSupportedTblPrivs, each
     * alterable when initAltable is true.
     */
    private Map<String, PermissionViewDetail> initResPermissionDetail(String resourceType, boolean initAltable,
                                                                      boolean initDeepPerm) {
        Map<String, PermissionViewDetail> permissions = new HashMap<String, PermissionViewDetail>();
        String[] supportPrivs = null;
        if ("database".equals(resourceType)) {
            supportPrivs = HiveAOSConst.getSupportedDbPrivs();
        } else if ("table".equals(resourceType)) {
            supportPrivs = HiveAOSConst.getSupportedTblPrivs();
        } else if ("column".equals(resourceType)) {
            supportPrivs = HiveAOSConst.getSupportedColPrivs();
        }
        if (supportPrivs != null) {
            for (String permission : supportPrivs) {
                PermissionViewDetail detail = new PermissionViewDetail();
                detail.setAlterable(initAltable);
                detail.setDeepPerm(initDeepPerm);
                permissions.put(permission, detail);
            }
        }
        return permissions;
    }

    /**
     * Baseline map with every supported privilege false; buildResourcePermission then sets the
     * ones the metastore reports as held.
     */
    private Map<String, Boolean> initResPermissions(String resourceType) {
        return initResPermissions(resourceType, false);
    }

    /**
     * Same type-to-list lookup as initResPermissionDetail, but each privilege maps to
     * initPermission; unknown types give an empty map.
     */
    private Map<String, Boolean> initResPermissions(String resourceType, boolean initPermission) {
        Map<String, Boolean> permissions = new HashMap<String, Boolean>();
        String[] supportPrivs = null;
        if ("database".equals(resourceType)) {
            supportPrivs = HiveAOSConst.getSupportedDbPrivs();
        } else if ("table".equals(resourceType)) {
            supportPrivs = HiveAOSConst.getSupportedTblPrivs();
        } else if ("column".equals(resourceType)) {
            supportPrivs = HiveAOSConst.getSupportedColPrivs();
        }
        if (supportPrivs != null) {
            for (String permission : supportPrivs) {
                permissions.put(permission, initPermission);
            }
        }

        return permissions;
    }

    /**
     * Returns one page of permissions for resList. The total is always the full list size, even
     * when the page is empty. If startNum is past the end, the list of entries is never set.
     * Otherwise indices run from startNum up to startNum+resCount, stopping at the list end: with
     * 12 resources, startNum 10 and resCount 5, only indices 10 and 11 are built. startNum equal
     * to the size gives an empty list.
     */
    private ResourcePermissionList buildResourcesPermissionList(List<Resource> resList, UserIdentity uid, long startNum,
                                                                long resCount, String resourceType) {
        ResourcePermissionList resPermList = new ResourcePermissionList();
        resPermList.setTotalSubResourceNumber(resList.size());
        if (startNum > resList.size()) {
            return resPermList;
        }
        long endNum = startNum + resCount;
        int resListSize = resList.size();
        List<ResourcePermission> resPermissions = new ArrayList<ResourcePermission>();

        Map<String, Boolean> tablePriv = null;

        // Column resources in one page come from a single table (convertResourceList gave them one
        // table prefix), so the table-level grants are read once from the first entry instead of
        // once per column.
        if ("column".equals(resourceType) && !resList.isEmpty()) {
            tablePriv = new HashMap<String, Boolean>();
            // Splitting a column full name yields database, table and column; only the first two
            // parts are used here to query the table.
            String[] resNames =
                MetaStoreClientProxy.getSplitNames(resList.get(0).getResourceFullName(), "column");
            if (resNames != null) {
                // table-level privileges of the user
                Map<String, List<PrivilegeGrantInfo>> allTblPrivileges =
                    metaStoreClientProxy.getTblResourcePriv(resNames[0], resNames[1], uid);

                // Only the grant list stored under the user's own name is used here.
                // buildResourcePermission, by contrast, merges every entry of the returned map.
                List<PrivilegeGrantInfo> tablePrivilege =
                    (allTblPrivileges != null) ? allTblPrivileges.get(uid.getName()) : null;

                if (tablePrivilege != null) {
                    for (PrivilegeGrantInfo grantInfo : tablePrivilege) {
                        // Lowercased with the root locale so metastore names such as "SELECT"
                        // match the lowercase keys from HiveAOSConst.
                        String privilege = grantInfo.getPrivilege().toLowerCase(Locale.ROOT);
                        tablePriv.put(privilege, true);
                        if (grantInfo.isGrantOption() && !"database".equalsIgnoreCase(resourceType)) {
                            // PRIVILEGES and PRIVILEGES_GRANT line up by position, so the index of
                            // X in one list gives grant_of_X in the other; a grant option on X
                            // marks grant_of_X as held as well.
                            int index = HiveAOSConst.PRIVILEGES.indexOf(privilege);
                            String grantOfPrivilege = HiveAOSConst.PRIVILEGES_GRANT.get(index);
                            tablePriv.put(grantOfPrivilege, true);
                        }
                    }
                }
            }
        }

        for (int index = (int) startNum; index < resListSize; index++) {
            if (index >= endNum) {
                break;
            }
            Resource res = resList.get(index);
            ResourcePermission resourcePermission = null;

            if ("column".equals(resourceType) && tablePriv != null) {

                // When all eight privileges are true, no continue to check
                // sub-column resources.
                if (tablePriv.size() == 8) {
                    // When tablePriv holds eight entries, every column in the page is shown as
                    // fully granted and not alterable, and no per-column metastore calls are made.
                    resourcePermission = new ResourcePermission();
                    resourcePermission.setResource(res);
                    Map<String, Boolean> permission = initResPermissions(resourceType, true);
                    Map<String, PermissionViewDetail> resPermissionDetail = initResPermissionDetail(resourceType, false, false);
                    resourcePermission.setPermissions(permission);
                    resourcePermission.setPermissionViewDetails(resPermissionDetail);
                } else {
                    // Otherwise each column is read on its own, then privileges held on the table
                    // are laid over the column result.
                    resourcePermission = buildResourcePermission(res, uid);

                    // Privileges granted on the whole table are shown as granted and not alterable on the columns.
                    if (resourcePermission != null) {
                        Map<String, Boolean> permissions = resourcePermission.getPermissions();
                        // The overlay is written into a copy, so the map being iterated is never
                        // changed during the loop.
                        Map<String, Boolean> permissionsMap = new HashMap<String, Boolean>();
                        permissionsMap.putAll(permissions);
                        Map<String, PermissionViewDetail> permissionDetail = resourcePermission.getPermissionViewDetails();
                        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
                            String privilege = entry.getKey();
                            // tablePriv holds only privileges that are held, so a missing key
                            // means "not granted at table level" and leaves the column value as it
                            // is.
                            if (tablePriv.get(privilege) != null && tablePriv.get(privilege)) {
                                // The detail map was built from the same supported-column list as
                                // the permission map, so each permission key has a detail entry to
                                // lock.
                                permissionDetail.get(privilege).setAlterable(false);
                                permissionsMap.put(privilege, true);
                            }
                        }
                        resourcePermission.setPermissions(permissionsMap);
                    }
                }
            } else {
                resourcePermission = buildResourcePermission(res, uid);
            }
            // A null from buildResourcePermission (for example a malformed column name) is still
            // added as a null entry in the page.
            resPermissions.add(resourcePermission);
        }
        resPermList.setResourceList(resPermissions);
        return resPermList;
    }

    /**
     * Returns a copy of the resource with a permission map that starts all false and marks each
     * privilege the metastore reports. For table and column grants with grant option, grant_of_X
     * is marked too; database grants never set grant_of entries. Returns null when the full name
     * does not split into the expected part count, or for any type other than database, table and
     * column, including "view".
     */
    private ResourcePermission buildResourcePermission(Resource resource, UserIdentity uid) {
        String resName = resource.getResourceName();
        String fullName = resource.getResourceFullName();
        String resourceType = resource.getResourceType();
        Resource res = new Resource();
        res.setResourceName(resource.getResourceName());
        res.setResourceType(resourceType);
        res.setResourceFullName(fullName);
        ResourcePermission resPermission = new ResourcePermission();
        resPermission.setResource(res);

        Map<String, Boolean> permissions = initResPermissions(resourceType);
        Map<String, List<PrivilegeGrantInfo>> userPrivs = null;

        if ("database".equals(resourceType)) {
            // Databases are looked up by their short resource name, not the full name.
            userPrivs = metaStoreClientProxy.getDBResourcePriv(resName, uid);
        } else if ("table".equals(resourceType)) {
            String[] resNames = MetaStoreClientProxy.getSplitNames(fullName, "table");
            if (null == resNames || resNames.length != 2) {
                return null;
            }
            userPrivs = metaStoreClientProxy.getTblResourcePriv(resNames[0], resNames[1], uid);
            // A table that is a view is reported with type "view" on the returned copy, while its
            // permission keys still come from the table privilege list.
            if (metaStoreClientProxy.isView(resNames[0], resNames[1])) {
                res.setResourceType("view");
            }
        } else if ("column".equals(resourceType)) {
            String[] resNames = MetaStoreClientProxy.getSplitNames(fullName, "column");
            // A column full name must split into exactly three parts (database, table, column);
            // anything else yields null.
            if (null == resNames || resNames.length != 3) {
                return null;
            }
            userPrivs = metaStoreClientProxy.getColResourcePriv(resNames[0], resNames[1], resNames[2], uid);
        } else {
            return null;
        }

        // permissions is always a fresh map here. When userPrivs is null, the result keeps every
        // privilege false.
        if (null != userPrivs && null != permissions) {
            for (Map.Entry<String, List<PrivilegeGrantInfo>> userPriv : userPrivs.entrySet()) {
                List<PrivilegeGrantInfo> grantInfoList = userPriv.getValue();
                for (PrivilegeGrantInfo grantInfo : grantInfoList) {
                    String privilege = grantInfo.getPrivilege().toLowerCase(Locale.ROOT);
                    permissions.put(privilege, true);
                    if (grantInfo.isGrantOption() && !"database".equalsIgnoreCase(resourceType)) {
                        int index = HiveAOSConst.PRIVILEGES.indexOf(privilege);
                        permissions.put(HiveAOSConst.PRIVILEGES_GRANT.get(index), true);
                    }
                }
            }
        }
        // Every privilege is shown as alterable; the column overlay in
        // buildResourcesPermissionList locks the ones granted on the whole table.
        Map<String, PermissionViewDetail> permissionDetail = initResPermissionDetail(resourceType, true, false);
        resPermission.setPermissions(permissions);
        resPermission.setPermissionViewDetails(permissionDetail);
        return resPermission;
    }

    /**
     * Wraps the given permissions in a list without setting a total count; used for the
     * single-resource, non-recursive answer.
     */
    private ResourcePermissionList buildResourcePermissionList(ResourcePermission... resourcePermissions) {
        List<ResourcePermission> resPermissionList = new ArrayList<ResourcePermission>();
        for (ResourcePermission resPermission : resourcePermissions) {
            resPermissionList.add(resPermission);
        }
        ResourcePermissionList resourcePermissionList = new ResourcePermissionList();
        resourcePermissionList.setResourceList(resPermissionList);
        return resourcePermissionList;
    }

    /**
     * Turns child names into resources whose full name is prefix.name, or the bare name when the
     * prefix is null or blank. Example: prefix "db1" and "t1" give full name "db1.t1"; a null name
     * list gives an empty list.
     */
    private List<Resource> convertResourceList(List<String> resList, String prefix, String resType) {
        if (prefix == null) {
            prefix = "";
        }
        prefix = prefix.trim();
        List<Resource> resourceList = new ArrayList<Resource>();
        if (null == resList) {
            return resourceList;
        }
        for (String res : resList) {
            String fullResName = ("".equals(prefix)) ? res : prefix + "." + res;
            Resource resource = new Resource(res, fullResName, resType);
            resourceList.add(resource);
        }
        return resourceList;
    }

    /**
     * Retrieve resource permission
     *
     * @param modelName
     * @param rootResource
     * @param uid
     *            uid
     * @param recursive
     *            Whether recursively get permission
     * @param startNum
     *            Index of the first sub resource to return
     * @param resCount
     *            Number of sub resources to return
     * @return Resource permissions list
     */
    @Override
    public ResourcePermissionList getResourcePermission(String modelName, Resource rootResource, UserIdentity uid,
        boolean recursive, long startNum, long resCount, String filter) {
        LOG.info("getResourcePermission IN");
        // Returns null when Hive authorization is disabled, before any argument is checked or the
        // proxy is re-created.
        if (!isAuthorizationEnabled()) {
            return null;
        }
        if (filter != null) {
            // The filter is lowercased, and each candidate name is lowercased the same way before
            // the contains test, so matching ignores case. An empty filter matches every name.
            filter = filter.toLowerCase(Locale.getDefault());
        }
        // validateArgs may close and re-create the proxy; after it returns true the proxy is
        // non-null.
        if (!validateArgs(modelName, startNum, resCount, uid)) {
            return null;
        }
        // When getting permission of service, we just return
        // "Cluster management permissions" to OM UI. For cluster management
        // permissions, we just show this item is check or not.
        // AOS get role info for this user. If role is administrator is checked,
        // else not.
        if ("service_model".equals(modelName)) {
            // The service model always has exactly one resource, "admin", with a single "manage"
            // flag; the list is built with a total of 0.
            Resource res = new Resource("admin", "admin",
                "service");
            Map<String, Boolean> permissions = new HashMap<String, Boolean>();
            // The flag comes from whether the user's role names, as returned by listRoleNames,
            // include "admin".
            boolean isAdminRole = metaStoreClientProxy.listRoleNames(uid)
                .contains("admin");
            permissions.put("manage", isAdminRole);
            ResourcePermission resPerm = new ResourcePermission(res, permissions);
            List<ResourcePermission> resourcePermissionList = new ArrayList<ResourcePermission>();
            resourcePermissionList.add(resPerm);
            return new ResourcePermissionList(resourcePermissionList, 0);
        }
        if (null == rootResource) {
            // With no root resource, only a recursive call is answered, and it lists databases; a
            // non-recursive call gets null.
            if (!recursive) {
                return null;
            }

            List<String> dbNames = new ArrayList<String>();
            // Without a filter the metastore list is used as it is; with one, names are kept only
            // when they contain the filter.
            if (null == filter) {
                dbNames = metaStoreClientProxy.getAllDatabases();
            } else {
                List<String> allDbNames = metaStoreClientProxy.getAllDatabases();
                for (String t : allDbNames) {
                    if (t.toLowerCase(Locale.getDefault()).contains(filter)) {
                        dbNames.add(t);
                    }
                }
            }
            List<Resource> resourceList =
                convertResourceList(dbNames, null, "database");
            return buildResourcesPermissionList(resourceList, uid, startNum, resCount,
                "database");
        }

        String resourceName = rootResource.getResourceName();
        String resourceFullName = rootResource.getResourceFullName();
        // Both names are needed: the short name selects the database, the full name is the prefix
        // for child full names.
        if (null == resourceName || null == resourceFullName) {
            LOG.error("Sub resource name or full name cannot be null.");
            return null;
        }

        if (recursive) {
            // Recursive calls return the children of the root: tables for a database, columns for
            // a table. Any other root type is logged and answered with null.
            if ("database".equals(rootResource.getResourceType())) {
                List<String> tblNames = new ArrayList<String>();
                if (null == filter) {
                    tblNames = metaStoreClientProxy.getAllTables(resourceName);
                } else {
                    List<String> allTblNames = metaStoreClientProxy.getAllTables(resourceName);
                    for (String t : allTblNames) {
                        if (t.toLowerCase(Locale.getDefault()).contains(filter)) {
                            tblNames.add(t);
                        }
                    }
                }
                List<Resource> resourceList =
                    convertResourceList(tblNames, resourceFullName, "table");
                return buildResourcesPermissionList(resourceList, uid, startNum, resCount,
                    "table");
            }
            if ("table".equals(rootResource.getResourceType())) {
                List<String> colNames = new ArrayList<String>();
                if (null == filter) {
                    // getAllColNames splits the root's full name, so a malformed table name yields
                    // no columns rather than an error.
                    colNames = getAllColNames(resourceFullName);
                } else {
                    List<String> allColNames = getAllColNames(resourceFullName);
                    for (String t : allColNames) {
                        if (t.toLowerCase(Locale.getDefault()).contains(filter)) {
                            colNames.add(t);
                        }
                    }
                }
                List<Resource> resourceList =
                    convertResourceList(colNames, resourceFullName, "column");
                return buildResourcesPermissionList(resourceList, uid, startNum, resCount,
                    "column");
            }

            LOG.warn("if recursive,sub resource must be database or table.");
            return null;
        }

        // A non-recursive call answers for the root resource itself; if that cannot be built, the
        // list holds one null entry.
        ResourcePermission resPermission = buildResourcePermission(rootResource, uid);
        return buildResourcePermissionList(resPermission);
    }

    private boolean isAuthorizationEnabled() {
        // Reads hive.security.authorization.enabled from hive-site.xml for the configured
        // component and role. Only a case-insensitive "true" enables authorization; a missing
        // value counts as disabled. util must already be set by initPlugin.
        String authorization = util.getComponentConfiguration(hiveComponent, hiveRole, "hive-site.xml",
            "hive.security.authorization.enabled");
        if ("true".equalsIgnoreCase(authorization)) {
            return true;
        }
        return false;
    }

    private boolean validateArgs(String modelName, long startNum, long resCount, UserIdentity uid) {
        // The uid check comes before the shared checks, so a null uid fails without triggering
        // re-initialization.
        if (null == uid) {
            LOG.error("uid cannot be null.");
            return false;
        }
        return validateArgs(modelName, startNum, resCount);
    }

    private boolean validateArgs(String modelName, long startNum, long resCount) {
        // Lazy recovery: a null proxy is first cleaned up, then initPlugin is rerun with the
        // stored path and util. If initPlugin never succeeded before, installPath is still null
        // and this fails.
        if (null == metaStoreClientProxy) {
            cleanupPlugin();
            if (1 != initPlugin(installPath, util)) {
                LOG.error("Initialize plugin failed.");
                return false;
            }
        }

        // The model name must be one of HiveAOSConst.SUPPORT_MODEL_NAMES, checked even for the
        // service model.
        if (!HiveAOSConst.SUPPORT_MODEL_NAMES.contains(modelName)) {
            LOG.error("Model name " + modelName + " does not exist in configuration file.");
            return false;
        }

        // Only negative values are rejected. Zero is accepted, and resCount 0 yields an empty page
        // with the full total.
        if (startNum < 0 || resCount < 0) {
            String msg = new StringBuilder().append("startNum ").append(startNum).append(" or resCount ")
                .append(resCount).append(" must be greater than 0.").toString();
            LOG.error(msg);
            return false;
        }
        return true;
    }

    /**
     * Pages a list of child names into resources, with the same total-count and range rules as
     * buildResourcesPermissionList. For tables, each name is checked with isView against preName,
     * so preName must be the bare database name; views come back with type "view".
     */
    private ResourceList buildResourceList(List<String> list, String preName, String resourceType, long startNum,
        long resCount) {
        ResourceList resourceList = new ResourceList();
        resourceList.setTotalSubResourceNumber(list.size());
        if (startNum > list.size()) {
            return resourceList;
        }
        if (preName == null) {
            preName = "";
        }
        preName = preName.trim();
        List<Resource> resList = new ArrayList<Resource>();
        long endNum = startNum + resCount;
        int resListSize = list.size();
        for (int index = (int) startNum; index < resListSize; index++) {
            if (index >= endNum) {
                break;
            }
            String resName = list.get(index);
            String fullResName = ("".equals(preName)) ? resName : preName + "." + resName;
            String tmpResourceType = resourceType;
            if (resourceType.equals("table") && metaStoreClientProxy.isView(preName, resName)) {
                tmpResourceType = "view";
            }
            Resource resource = new Resource(resName, fullResName, tmpResourceType);
            resList.add(resource);
        }
        resourceList.setResourceList(resList);
        return resourceList;
    }

    /**
     * get sub resource list
     *
     * @param modelName
     * @param rootResource
     * @param startNum
     * @param resCount
     * @param filter
     *            sub resource name
     * @return ResourceList
     */
    @Override
    public ResourceList getResources(String modelName, Resource rootResource, long startNum, long resCount,
        String filter) {
        // Unlike getResourcePermission, listing does not depend on the authorization setting or on
        // a user.
        if (null != filter) {
            filter = filter.toLowerCase(Locale.getDefault());
        }
        if (!validateArgs(modelName, startNum, resCount)) {
            return null;
        }

        // If model is service, the root resource give back will be always
        // "admin".
        if ("service_model".equals(modelName)) {
            Resource res = new Resource("admin", "admin",
                "service");
            List<Resource> resources = new ArrayList<Resource>();
            resources.add(res);
            ResourceList resList = new ResourceList();
            resList.setResourceList(resources);
            return resList;
        }

        // No root means the top level, which lists databases with no prefix.
        if (null == rootResource) {
            List<String> dbNames = new ArrayList<String>();
            if (null == filter) {
                dbNames = metaStoreClientProxy.getAllDatabases();
            } else {
                List<String> allDbNames = metaStoreClientProxy.getAllDatabases();
                for (String t : allDbNames) {
                    if (t.toLowerCase(Locale.getDefault()).contains(filter)) {
                        dbNames.add(t);
                    }
                }
            }
            return buildResourceList(dbNames, null, "database", startNum,
                resCount);
        }

        String resourceType = rootResource.getResourceType();

        if ("database".equals(resourceType)) {
            // The database's short name is both the metastore key and the prefix, so table full
            // names are "db.table".
            String dbName = rootResource.getResourceName();
            if (null == dbName) {
                LOG.error("Sub resource name cannot be null.");
                return null;
            }
            List<String> tblNames = new ArrayList<String>();
            if (null == filter) {
                tblNames = metaStoreClientProxy.getAllTables(dbName);
            } else {
                List<String> allTblNames = metaStoreClientProxy.getAllTables(dbName);
                for (String t : allTblNames) {
                    if (t.toLowerCase(Locale.getDefault()).contains(filter)) {
                        tblNames.add(t);
                    }
                }
            }
            return buildResourceList(tblNames, dbName, "table", startNum,
                resCount);
        }
        if ("table".equals(resourceType)) {
            // Columns are listed from the table's full name and prefixed with it, giving
            // "db.table.column".
            String fullName = rootResource.getResourceFullName();
            List<String> colNames = new ArrayList<String>();
            if (null == filter) {
                colNames = getAllColNames(fullName);
            } else {
                List<String> allColNames = getAllColNames(fullName);
                for (String t : allColNames) {
                    if (t.toLowerCase(Locale.getDefault()).contains(filter)) {
                        colNames.add(t);
                    }
                }
            }
            return buildResourceList(colNames, fullName, "column", startNum,
                resCount);
        }
        // Roots of any other type, including "view" and "column", have no children here and get
        // null.
        return null;
    }

    /**
     * Returns an empty list when the name does not split into database and table.
     */
    private List<String> getAllColNames(String fullTblName) {
        // A table full name must split into database and table for the metastore column lookup.
        String[] resNames =
            MetaStoreClientProxy.getSplitNames(fullTblName, "table");
        if (null != resNames && resNames.length == 2) {
            return metaStoreClientProxy.getAllColumns(resNames[0], resNames[1]);
        }
        return new ArrayList<String>();
    }

    /**
     * Turns a privilege request into three metastore batches. Examples: {X:true, grant_of_X:true}
     * grants X with grant option; {grant_of_X:true} alone revokes X and grants it again;
     * {grant_of_X:false, X:true} revokes only the grant option; {grant_of_X:false, X:false} and
     * {X:false} revoke X fully. Database resources go to grantOrRevokePrivDB instead.
     */
    private boolean grantOrRevokePriv(Map<String, Boolean> privs, Resource resource, UserIdentity uid) {
        if ("database".equals(resource.getResourceType())) {
            return grantOrRevokePrivDB(privs, resource, uid);
        }
        Map<String, Boolean> grantPrivs = new HashMap<String, Boolean>();
        Map<String, Boolean> revokeAllPrivs = new HashMap<String, Boolean>();
        Map<String, Boolean> revokeGrantPrivs = new HashMap<String, Boolean>();

        for (Map.Entry<String, Boolean> priv : privs.entrySet()) {
            String privKey = priv.getKey();
            boolean isGrant = priv.getValue();
            if (isGrant) {
                // Granting X carries the grant option only when the same request also sets
                // grant_of_X to true.
                if (HiveAOSConst.PRIVILEGES.contains(privKey)) {
                    int index = HiveAOSConst.PRIVILEGES.indexOf(privKey);
                    String relyPriv = HiveAOSConst.PRIVILEGES_GRANT.get(index);

                    boolean withGrantOption = privs.containsKey(relyPriv) && privs.get(relyPriv);

                    grantPrivs.put(privKey, withGrantOption);
                } else {
                    // Any granted key that is not in PRIVILEGES is treated as a grant_of entry and
                    // mapped back to its base privilege by index.
                    int index = HiveAOSConst.PRIVILEGES_GRANT.indexOf(privKey);
                    String relyPriv = HiveAOSConst.PRIVILEGES.get(index);
                    // if without select/insert, you must first revoke all,
                    // then add select/insert and select/insert with grant
                    // option.
                    if (!privs.containsKey(relyPriv)) {
                        // The full revoke runs before the grant below, so the base privilege ends
                        // up granted again; grantPrivs holds true, so it is granted with grant
                        // option.
                        revokeAllPrivs.put(relyPriv, true);
                        grantPrivs.put(relyPriv, true);
                    }
                }
            } else {
                if (HiveAOSConst.PRIVILEGES_GRANT.contains(privKey)) {
                    int index = HiveAOSConst.PRIVILEGES_GRANT.indexOf(privKey);
                    String relyPriv = HiveAOSConst.PRIVILEGES.get(index);
                    // If the base privilege is also being revoked, the whole privilege goes; if it
                    // is absent or kept, only the grant option is removed.
                    boolean withGrantOption = privs.containsKey(relyPriv) && !privs.get(relyPriv);
                    if (withGrantOption) {
                        revokeAllPrivs.put(relyPriv, true);
                    } else {
                        revokeGrantPrivs.put(relyPriv, true);
                    }
                } else {
                    // Revoking a base privilege always removes it fully, grant option included.
                    revokeAllPrivs.put(privKey, true);
                }
            }
        }

        boolean revokeAllResult = true;
        boolean revokeGrantResult = true;
        boolean grantResult = true;
        // Batches run in this order: full revokes, then grant-option revokes, then grants. This
        // order is what makes the revoke-then-regrant case end with the privilege held.
        if (!revokeAllPrivs.isEmpty()) {
            revokeAllResult =
                metaStoreClientProxy.revokePrivilege(resource, revokeAllPrivs, uid, hiveServerName, false);
        }
        if (!revokeGrantPrivs.isEmpty()) {
            revokeGrantResult =
                metaStoreClientProxy.revokePrivilege(resource, revokeGrantPrivs, uid, hiveServerName, true);
        }
        if (!grantPrivs.isEmpty()) {
            grantResult = metaStoreClientProxy.grantPrivileges(resource, grantPrivs, uid, hiveServerName);
        }
        // Each batch has already run whatever the others returned; the non-short-circuit AND only
        // merges their results.
        return grantResult & revokeAllResult & revokeGrantResult;
    }

    /**
     * Database requests use only names in PRIVILEGES_DB; other keys, including grant_of entries,
     * are ignored. Grants never carry a grant option and revokes are full. Revokes run before
     * grants, and both results are ANDed.
     */
    private boolean grantOrRevokePrivDB(Map<String, Boolean> privs, Resource resorce, UserIdentity uid) {
        Map<String, Boolean> grantPrivs = new HashMap<String, Boolean>();
        Map<String, Boolean> revokeGrantPrivs = new HashMap<String, Boolean>();

        for (Map.Entry<String, Boolean> priv : privs.entrySet()) {
            String privKey = priv.getKey();
            boolean isGrant = priv.getValue();
            if (HiveAOSConst.PRIVILEGES_DB.contains(privKey)) {
                if (isGrant) {
                    grantPrivs.put(privKey, false);
                } else {
                    revokeGrantPrivs.put(privKey, false);
                }
            }
        }

        boolean revokeGrantResult = true;
        boolean grantResult = true;
        if (!revokeGrantPrivs.isEmpty()) {
            revokeGrantResult =
                metaStoreClientProxy.revokePrivilege(resorce, revokeGrantPrivs, uid, hiveServerName, false);
        }
        if (!grantPrivs.isEmpty()) {
            grantResult = metaStoreClientProxy.grantPrivileges(resorce, grantPrivs, uid, hiveServerName);
        }
        return revokeGrantResult & grantResult;
    }

    /**
     * set resource permission
     *
     * @param permissions
     *            resource permission
     * @param uid
     *            UserIdentity
     * @return list of failed privileges
     */
    @Override
    public List<ResourceSetPermission> setResourcePermission(List<ResourceSetPermission> permissions,
        UserIdentity uid) {
        // On init failure or a null uid, the whole request comes back read-only as the failed
        // list, so every entry counts as failed.
        List<ResourceSetPermission> unmodifiablePermissions =
            (null == permissions) ? null : Collections.unmodifiableList(permissions);
        if (null == metaStoreClientProxy) {
            LOG.error("Plugin is not initialized, try to initialize again.");
            cleanupPlugin();
            if (1 != initPlugin(installPath, util)) {
                LOG.error("Initialize plugin failed.");
                return unmodifiablePermissions;
            }
        }
        // A null request returns null, not an empty failed list.
        if (null == permissions) {
            LOG.error("Failed to set permissions, permissions is null.");
            return null;
        }
        if (null == uid) {
            LOG.error("Failed to set permissions, uid is null.");
            return unmodifiablePermissions;
        }
        List<ResourceSetPermission> failedList = new ArrayList<ResourceSetPermission>();
        // Entries are handled one by one; a failure adds that entry to the result and the loop
        // moves on.
        for (ResourceSetPermission permission : permissions) {
            ResourcePermission resPermission = permission.getResPerm();
            if (null == resPermission) {
                failedList.add(permission);
                LOG.error("Failed to set permissions, resource permission is null.");
                continue;
            }
            Resource resource = resPermission.getResource();
            String resourceName = resource.getResourceName();
            String resourceFullName = resource.getResourceFullName();
            if (null == resourceName || null == resourceFullName) {
                failedList.add(permission);
                String msg = new StringBuilder().append("Resource name ").append(resourceName)
                    .append(" or resource full name ").append(resourceFullName).append(" cannot be null.").toString();
                LOG.error(msg);
                continue;
            }

            String resourceType = resource.getResourceType();
            Map<String, Boolean> privs = resPermission.getPermissions();
            // A service entry only toggles membership in the Hive "admin" role, and the metastore
            // is called only when the current membership differs from the requested "manage"
            // value.
            if ("service".equals(resourceType)) {
                if (!"admin".equals(resourceName)
                    || !"admin".equals(resourceFullName)) {
                    LOG.error("Resource name and resource full name must be 'admin' when set admin permissions.");
                    // A mis-named service resource is skipped and added to the failed list.
                    failedList.add(permission);
                    continue;
                }
                boolean isGrant = privs.get("manage");
                List<String> roleNames = metaStoreClientProxy.listRoleNames(uid);
                if (isGrant) {
                    if (!roleNames.contains("admin")) {
                        boolean success = metaStoreClientProxy.grantOrRevokeAdminRole(uid, hiveServerName, true);
                        if (!success) {
                            failedList.add(permission);
                        }
                    } else {
                        LOG.info("Already in admin role, ignore.");
                    }
                } else {
                    if (roleNames.contains("admin")) {
                        boolean success = metaStoreClientProxy.grantOrRevokeAdminRole(uid, hiveServerName, false);
                        if (!success) {
                            failedList.add(permission);
                        }
                    } else {
                        LOG.info("Already not in admin role, ignore.");
                    }
                }
                continue;
            }

            // Any validator in the chain that rejects the request marks it failed before the
            // metastore is read.
            if (!nameValidator.doValidate(privs, resource)) {
                failedList.add(permission);
                continue;
            }
            // Only grants not already held and revokes of privileges that are held remain. An
            // empty result means nothing to change and counts as success.
            privs = removeUnusedPrivs(privs, resource, uid);
            LOG.info(privs.size() + " privileges left, they are:" + privs.toString());
            if (!privs.isEmpty()) {
                boolean result = grantOrRevokePriv(privs, resource, uid);
                if (!result) {
                    failedList.add(permission);
                }
            }
        }
        return failedList;
    }

    /**
     * For a grant_of_X name, matches a held X that has grant option. A name containing "grant_of"
     * but not in PRIVILEGES_GRANT never matches. A plain name matches any held grant of that name,
     * with or without grant option. Example: X held without grant option gives true for X and
     * false for grant_of_X.
     */
    private boolean isPrivExist(List<PrivilegeGrantInfo> privGrantInfos, String priv) {
        boolean isExist = false;
        for (PrivilegeGrantInfo privGrantInfo : privGrantInfos) {
            String existPriv = privGrantInfo.getPrivilege().toLowerCase(Locale.ROOT);
            boolean isGrantOption = privGrantInfo.isGrantOption();
            if (priv.indexOf("grant_of") > -1) {
                int index = HiveAOSConst.PRIVILEGES_GRANT.indexOf(priv);
                if (index < 0) {
                    continue;
                }
                String actualPriv = HiveAOSConst.PRIVILEGES.get(index);
                if (existPriv.equals(actualPriv) && isGrantOption) {
                    isExist = true;
                    break;
                }
            } else {
                if (existPriv.equals(priv)) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * Filters a request down to real changes by reading the current grants for the resource.
     * Tables and views share the table lookup. A malformed name or unknown type gives an empty
     * map, so the caller changes nothing and reports success. A null grant map returns the request
     * unchanged. Example: {X:true, Y:false} with only X held leaves an empty map.
     */
    private Map<String, Boolean> removeUnusedPrivs(Map<String, Boolean> privs, Resource resource, UserIdentity uid) {
        Map<String, Boolean> todoPrivs = new HashMap<String, Boolean>();
        Map<String, List<PrivilegeGrantInfo>> existPrivs = null;

        if ("database".equals(resource.getResourceType())) {
            existPrivs = metaStoreClientProxy.getDBResourcePriv(resource.getResourceName(), uid);
        } else if ("table".equals(resource.getResourceType()) ||
            "view".equals(resource.getResourceType())) {
            String[] resNames = MetaStoreClientProxy.getSplitNames(resource.getResourceFullName(), "table");
            if (null == resNames || resNames.length != 2) {
                LOG.error("the resource " + resource.getResourceFullName() +
                    " not matches it's type " + resource.getResourceType());
                return todoPrivs;
            }
            existPrivs = metaStoreClientProxy.getTblResourcePriv(resNames[0], resNames[1], uid);
        } else if ("column".equals(resource.getResourceType())) {
            String[] resNames = MetaStoreClientProxy.getSplitNames(resource.getResourceFullName(), "column");
            if (null == resNames || resNames.length != 3) {
                LOG.error("the resource " + resource.getResourceFullName() +
                    " not matches it's type " + resource.getResourceType());
                return todoPrivs;
            }
            existPrivs = metaStoreClientProxy.getColResourcePriv(resNames[0], resNames[1], resNames[2], uid);
        } else {
            return todoPrivs;
        }

        if (null == existPrivs) {
            return privs;
        }

        List<PrivilegeGrantInfo> privGrantInfos =
            existPrivs.values().stream().flatMap(t -> t.stream()).collect(Collectors.toList());

        for (Map.Entry<String, Boolean> priv : privs.entrySet()) {
            String privName = priv.getKey();
            Boolean isGrant = priv.getValue();
            // A true value is kept only when the privilege is missing; a false value is kept only
            // when it is present. The two tests cannot both be true for one entry.
            if (isGrant) {
                if (!isPrivExist(privGrantInfos, privName)) {
                    todoPrivs.put(privName, isGrant);
                }
            }
            if (!isGrant) {
                if (isPrivExist(privGrantInfos, privName)) {
                    todoPrivs.put(privName, isGrant);
                }
            }
        }

        return todoPrivs;
    }

    /**
     * get dependent permissions
     * @param permissions
     * @return List<ResourceDependPermission>
     */
    @Override
    public List<ResourceDependPermission> getDependentPermission(List<ResourceSetPermission> permissions) {
        if (null == permissions) {
            LOG.error("Failed to get dependent permissions, permissions is null.");
            return null;
        }
        List<ResourceSetPermission> resourceSetPermissionList = new ArrayList<ResourceSetPermission>();
        for (ResourceSetPermission rsSetPermission : permissions) {
            ResourcePermission rsPermission = rsSetPermission.getResPerm();
            if (null == rsPermission) {
                LOG.error("Failed to get dependent permissions, ResourcePermission is null.");
                return null;
            }
            Resource resource = rsPermission.getResource();
            Map<String, Boolean> permission = rsPermission.getPermissions();
            if (null == resource) {
                LOG.error("Failed to get dependent permissions, Resource is null.");
                return null;
            }
            if (null == permission) {
                LOG.error("Failed to get dependent permissions, permission is null.");
                return null;
            }
            Map<String, Boolean> neededPermissions = new HashMap<String, Boolean>();
            for (Map.Entry<String, Boolean> permissionItem : permission.entrySet()) {
                String priv = permissionItem.getKey();
                boolean isGrant = permissionItem.getValue();
                if (isGrant) {
                    int index = HiveAOSConst.PRIVILEGES_GRANT.indexOf(priv);
                    if (-1 != index) {
                        String relyPriv = HiveAOSConst.PRIVILEGES.get(index);
                        Boolean relyPrivIsGrant = permission.get(relyPriv);
                        // A companion key that is absent from the request is not a conflict; only
                        // an explicit opposite value is.
                        if (null != relyPrivIsGrant && !relyPrivIsGrant) {
                            String msg = new StringBuilder().append("Failed to get dependent permissions, ").append(priv)
                                .append(" => true and ").append(relyPriv).append(" => false exist at the same time.")
                                .toString();
                            LOG.error(msg);
                            return null;
                        }
                        // A companion already present with the matching value is still listed as
                        // needed.
                        neededPermissions.put(relyPriv, true);
                    }
                }
                else {
                    int index = HiveAOSConst.PRIVILEGES.indexOf(priv);
                    if (-1 != index) {
                        String relyPriv = HiveAOSConst.PRIVILEGES_GRANT.get(index);
                        Boolean relyPrivIsGrant = permission.get(relyPriv);
                        if (null != relyPrivIsGrant && relyPrivIsGrant) {
                            String msg = new StringBuilder().append("Failed to get dependent permissions, ").append(priv)
                                .append(" => false and ").append(relyPriv).append(" => true exist at the same time.")
                                .toString();
                            LOG.error(msg);
                            return null;
                        }
                        neededPermissions.put(relyPriv, false);
                    }
                }
            }
            if (neededPermissions.size() > 0) {
                LOG.info("Get dependent permissions successfully, size is " + neededPermissions.size());
                ResourcePermission resourcePermission = new ResourcePermission(resource, neededPermissions);
                ResourceSetPermission resourceSetPermission =
                    new ResourceSetPermission(resourcePermission, RecursiveType.ONLY_TOP_RESOURCE);
                resourceSetPermissionList.add(resourceSetPermission);
            }
        }

        List<ResourceDependPermission> permissionList = new ArrayList<ResourceDependPermission>();
        // All derived entries go into one dependency record for hiveComponent; with nothing
        // derived, the result is an empty list, not null.
        if (resourceSetPermissionList.size() > 0) {
            ResourceDependPermission hivePermission = new ResourceDependPermission();
            hivePermission.setComponentName(hiveComponent);
            hivePermission.setPermissions(resourceSetPermissionList);
            permissionList.add(hivePermission);
        }
        return permissionList;
    }

    /**
     * clean up plugin
     *
     * @return Boolean
     */
    @Override
    public boolean cleanupPlugin() {
        // Closes the connection but leaves the field set; initPlugin is what replaces it.
        if (null != metaStoreClientProxy) {
            metaStoreClientProxy.close();
        }
        return true;
    }

    /**
     * delete resource permissions of the user identity
     * @param uid
     * @return Boolean
     */
    @Override
    public boolean deleteResourcePermission(UserIdentity uid) {
        // Removes everything held by the identity: the admin role if it has it (the revoke result
        // is not checked), then its user privileges. For a GROUP identity, role privileges are
        // deleted too, and a failure there returns false whatever the user deletion returned.
        if (null == uid) {
            LOG.error("Failed to delete resource permission for user, uid is null.");
            return false;
        }
        if (null == metaStoreClientProxy) {
            LOG.error("Plugin is not initialized, try to initialize again.");
            cleanupPlugin();
            if (1 != initPlugin(installPath, util)) {
                LOG.error("Initialize plugin failed.");
                return false;
            }
        }
        List<String> roleNames = metaStoreClientProxy.listRoleNames(uid);
        if (roleNames.contains("admin")) {
            metaStoreClientProxy.grantOrRevokeAdminRole(uid, hiveServerName, false);
            LOG.info("Revoke admin role from " + uid);
        }

        boolean result = metaStoreClientProxy.deleteResourceUserPermission(uid);
        if (uid.getType() == IdentityType.GROUP) {
            if (!metaStoreClientProxy.deleteResourceRolePermission(uid)) {
                LOG.error("Failed to drop role for " + uid.getName());
                return false;
            } else {
                LOG.info("Drop role for " + uid.toString());
            }
        }
        return result;
    }

    protected abstract String getComponent();

    protected abstract String getHiveRole();

    protected abstract String getHiveServerName();

    /**
     * Database and role names that the background initializer makes sure exist.
     */
    public static final String MRS_RESERVED_DB_NAME = "mrs_reserved";
    public static final String MRS_RESERVED_DB_CRUD_ROLE_NAME = "mrs_reserved_crud";
    public static final String MRS_DEFAULT_DB_NAME = "default";
    public static final String MRS_DEFAULT_DB_CRUD_ROLE_NAME = "mrs_default_crud";
    public static final String MRS_DEFAULT_DB_READONLY_ROLE_NAME = "mrs_default_read_only";

    /**
     * Principals that run() grants the admin role to; the three arrays below receive the
     * reserved-database CRUD, default-database CRUD and default read-only roles respectively.
     */
    public static final HivePrincipal[] adminRolePrincipals = {
        new HivePrincipal("admin", HivePrincipal.HivePrincipalType.USER),
        new HivePrincipal("System_administrator_186", HivePrincipal.HivePrincipalType.GROUP),
        new HivePrincipal("Manager_administrator_180", HivePrincipal.HivePrincipalType.GROUP),
    };

    public static final HivePrincipal[] reservedDBCRUDRolePrincipals = {
        new HivePrincipal("ficommon", HivePrincipal.HivePrincipalType.GROUP),
    };

    public static final HivePrincipal[] defaultDBCRUDRolePrincipals = {
        new HivePrincipal("default_1000", HivePrincipal.HivePrincipalType.GROUP),
    };
    public static final HivePrincipal[] defaultDBReadOnlyRolePrincipals = {
        new HivePrincipal("Manager_viewer_183", HivePrincipal.HivePrincipalType.GROUP),
    };

    @Override
    public void run() {
        Thread.currentThread().setName("Default_hive_permission_initializer");
        LOG.info("Default_hive_permission_initializer start.");
        // Each pass runs every step even after an earlier one fails, because results are combined
        // with &=. When all steps succeed, the thread ends. Otherwise it sleeps 60 seconds and
        // repeats the whole pass. An interrupt only cuts the sleep short. With authorization
        // disabled, only the reserved-database check counts.
        while (true) {
            boolean result = true;
            result &= ensureReservedDBExists();
            if (isAuthorizationEnabled()) {
                // All role grants name the configured server user as grantor.
                HivePrincipal grantor = new HivePrincipal(hiveServerName, HivePrincipal.HivePrincipalType.USER);
                HivePrincipal adminRole = new HivePrincipal("admin", HivePrincipal.HivePrincipalType.ROLE);
                result &= ensureRoleToPrincipals(adminRole, adminRolePrincipals, grantor);
                LOG.info(result + ": ensureRoleToPrincipals " + adminRole);

                // The three database roles are created with their privileges before any of them is
                // granted to principals further down.
                result &= ensureDatabaseRoleWithPrivilege(
                    MRS_RESERVED_DB_NAME, MRS_RESERVED_DB_CRUD_ROLE_NAME, HiveAOSConst.SUPPORT_DB_PRIVS_SET, grantor);
                LOG.info(result + ": ensureDatabaseRoleWithPrivilege " + MRS_RESERVED_DB_CRUD_ROLE_NAME);

                result &= ensureDatabaseRoleWithPrivilege(
                    MRS_DEFAULT_DB_NAME, MRS_DEFAULT_DB_CRUD_ROLE_NAME, HiveAOSConst.SUPPORT_DB_PRIVS_SET, grantor);
                LOG.info(result + ": ensureDatabaseRoleWithPrivilege " + MRS_DEFAULT_DB_CRUD_ROLE_NAME);

                result &= ensureDatabaseRoleWithPrivilege(
                    MRS_DEFAULT_DB_NAME, MRS_DEFAULT_DB_READONLY_ROLE_NAME,
                    HiveAOSConst.SUPPORT_READ_ONLY_DB_PRIVS_SET, grantor);
                LOG.info(result + ": ensureDatabaseRoleWithPrivilege " + MRS_DEFAULT_DB_READONLY_ROLE_NAME);

                HivePrincipal reservedDBCRUDRole =
                    new HivePrincipal(MRS_RESERVED_DB_CRUD_ROLE_NAME, HivePrincipal.HivePrincipalType.ROLE);
                result &= ensureRoleToPrincipals(reservedDBCRUDRole, reservedDBCRUDRolePrincipals, grantor);
                LOG.info(result + ": ensureRoleToPrincipals " + MRS_RESERVED_DB_CRUD_ROLE_NAME);

                HivePrincipal defaultDBCRUDRole =
                    new HivePrincipal(MRS_DEFAULT_DB_CRUD_ROLE_NAME, HivePrincipal.HivePrincipalType.ROLE);
                result &= ensureRoleToPrincipals(defaultDBCRUDRole, defaultDBCRUDRolePrincipals, grantor);
                LOG.info(result + ": ensureRoleToPrincipals " + MRS_DEFAULT_DB_CRUD_ROLE_NAME);

                HivePrincipal defaultDBReadOnlyRole =
                    new HivePrincipal(MRS_DEFAULT_DB_READONLY_ROLE_NAME, HivePrincipal.HivePrincipalType.ROLE);
                result &= ensureRoleToPrincipals(defaultDBReadOnlyRole, defaultDBReadOnlyRolePrincipals, grantor);
                LOG.info(result + ": ensureRoleToPrincipals " + MRS_DEFAULT_DB_READONLY_ROLE_NAME);
            }
            if (result) {
                LOG.info("Default_hive_permission_initializer done.");
                return;
            } else {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * When the role already exists it counts as done, without checking its privileges. Otherwise
     * it grants every name in privSet on the database, without grant option, to a GROUP identity
     * named roleName plus "_" plus the current time in milliseconds. A metastore error while
     * checking existence returns false so run retries later.
     */
    private boolean ensureDatabaseRoleWithPrivilege(String databaseName, String roleName,
        Set<String> privSet, HivePrincipal grantor) {
        try {
            if (metaStoreClientProxy.roleExists(roleName)) {
                return true;
            }
        } catch (TException e) {
            LOG.error("ensureDatabaseRoleWithPrivilege check role exists failed.", e);
            return false;
        }
        Resource dbResource = new Resource();
        dbResource.setResourceFullName(databaseName);
        dbResource.setResourceType("database");
        return metaStoreClientProxy.grantPrivileges(dbResource, privSet.stream()
                .collect(Collectors.toMap(s -> s, s -> false)),
            new UserIdentity(roleName + "_" + System.currentTimeMillis(), IdentityType.GROUP), grantor.getName(), false);
    }

    /**
     * Every principal is processed, since each element is mapped before the reducer combines it; a
     * metastore error counts as false for that principal only. The result is true only when all
     * succeed, and an empty principal array gives false.
     */
    private Boolean ensureRoleToPrincipals(HivePrincipal role, HivePrincipal[] principals, HivePrincipal grantor) {
        return Arrays.stream(principals).map(principal -> {
            try {
                return metaStoreClientProxy.ensureRoleGrantedToPrincipal(grantor, role, principal);
            } catch (TException e) {
                LOG.error("ensure " + role.getName() + " role to " + principal + " failed.", e);
                return false;
            }
        }).reduce((l, r) -> l && r).orElse(false);
    }

    private boolean ensureReservedDBExists() {
        // A null database list is treated as not containing the reserved database, so creation is
        // attempted; the creation result becomes the step's result.
        Optional<List<String>> databases = Optional.ofNullable(metaStoreClientProxy.getAllDatabases());
        //noinspection SimplifyOptionalCallChains
        if (!databases.map(list -> list.contains(MRS_RESERVED_DB_NAME)).orElse(false)) {
            return metaStoreClientProxy.createDatabase(MRS_RESERVED_DB_NAME);
        }
        return true;
    }
}
