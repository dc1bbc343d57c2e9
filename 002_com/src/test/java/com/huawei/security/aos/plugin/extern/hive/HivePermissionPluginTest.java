/*
 * Starts one local metastore in a temporary folder, then starts the Hive permission plug-in
 * through PluginHost with properties that point at it, and keeps both plus an independent
 * metastore client in static fields for every test. Each test calls the plug-in's manager and
 * checks the result either through the manager's own answers or through the client's view of
 * privileges and roles. The helpers privs, request and set build single-resource requests, and
 * grants and roles turn metastore state into sorted strings and name lists for exact comparison.
 * The metastore is never reset between tests, so each test works with its own principal names.
 */
package com.huawei.security.aos.plugin.extern.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.bigdata.om.author.plugin.extern.AbstractResourcePermissionManager;
import com.huawei.bigdata.om.author.plugin.extern.common.IdentityType;
import com.huawei.bigdata.om.author.plugin.extern.common.RecursiveType;
import com.huawei.bigdata.om.author.plugin.extern.common.Resource;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceDependPermission;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourcePermission;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourcePermissionList;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceSetPermission;
import com.huawei.bigdata.om.author.plugin.extern.common.UserIdentity;
import com.huawei.bigdata.om.author.plugin.extern.host.PluginHost;
import com.huawei.bigdata.om.author.plugin.extern.host.PropertiesPluginUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.GetPrincipalsInRoleRequest;
import org.apache.hadoop.hive.metastore.api.HiveObjectPrivilege;
import org.apache.hadoop.hive.metastore.api.HiveObjectRef;
import org.apache.hadoop.hive.metastore.api.HiveObjectType;
import org.apache.hadoop.hive.metastore.api.PrincipalType;
import org.apache.hadoop.hive.metastore.api.Role;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Hive permission plug-in, loaded and initialised by the stand-in host against a local
 * metastore; a separate metastore client checks what the plug-in wrote.
 */
public class HivePermissionPluginTest {
    /**
     * As a class rule the folder exists before startPlugin runs and is deleted after stop, so the
     * Derby database, the warehouse and the plug-in folder last for the whole class.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * Shared by every test and never reset, so grants made in one test stay visible in the others.
     */
    private static LocalMetastore metastore;

    /**
     * Kept so that hiveAOSManager1GrantsAsHive1 can start a second plug-in with the same settings
     * and folder.
     */
    private static PropertiesPluginUtil util;

    private static AbstractResourcePermissionManager manager;

    /**
     * A connection of its own, so checks read the metastore directly rather than through the
     * plug-in's connection.
     */
    private static HiveMetaStoreClient client;

    /**
     * The model name under which the plug-in lists databases, tables, views and columns;
     * "service_model" is used inline for the admin service.
     */
    private static final String DB_MODEL = "db_table_model";

    /**
     * Resource arguments are name, full name and type; full names join database, table and column
     * with dots, the same shape grants() prints.
     */
    private static final Resource ORDERS = new Resource("orders", "sales.orders", "table");

    /**
     * A column of ORDERS, so its full name extends the table's full name by one segment.
     */
    private static final Resource ITEM = new Resource("item", "sales.orders.item", "column");

    @BeforeClass
    public static void startPlugin() throws Exception {
        File folder = FOLDER.getRoot();
        // The metastore must start first, because settings() reads metastore.uri() and would fail
        // on a null field.
        metastore = LocalMetastore.start(folder);
        // "true" switches on hive.security.authorization.enabled;
        // nothingIsShownWhileHiveAuthorizationIsOff builds its own properties with "false".
        util = new PropertiesPluginUtil(settings("true"), folder);
        // The plug-in is loaded by class name, which lets hiveAOSManager1GrantsAsHive1 start a
        // different manager class the same way.
        manager = PluginHost.start(HiveAOSManager.class.getName(), folder.getPath(), util);
        HiveConf conf = new HiveConf();
        conf.set("hive.metastore.uris", metastore.uri());
        client = new HiveMetaStoreClient(conf);
    }

    @AfterClass
    public static void stop() {
        // The test client is closed before the server is stopped.
        client.close();
        metastore.stop();
    }

    /**
     * Points the plug-in at the local metastore with SASL turned off and HiveServer2
     * authentication set to NONE; the authorization flag is the only value callers vary.
     */
    private static Properties settings(String authorization) {
        Properties settings = new Properties();
        settings.setProperty("hive.metastore.uris", metastore.uri());
        settings.setProperty("hive.metastore.sasl.enabled", "false");
        settings.setProperty("hive.metastore.kerberos.principal", "hive/_HOST@EXAMPLE.COM");
        settings.setProperty("hive.metastore.thrift.sasl.qop", "auth");
        settings.setProperty("hadoop.security.auth_to_local", "DEFAULT");
        settings.setProperty("hadoop.rpc.protection", "authentication");
        settings.setProperty("hive.server2.authentication", "NONE");
        settings.setProperty("hive.security.authorization.enabled", authorization);
        return settings;
    }

    /**
     * Reads alternating name and value arguments, for example privs("select", true, "insert",
     * false) gives {select=true, insert=false}. An odd count fails on nameAndValue[i + 1], a
     * wrongly typed argument fails the cast, and a repeated name keeps its last value.
     */
    private static Map<String, Boolean> privs(Object... nameAndValue) {
        Map<String, Boolean> privs = new HashMap<>();
        for (int i = 0; i < nameAndValue.length; i += 2) {
            privs.put((String) nameAndValue[i], (Boolean) nameAndValue[i + 1]);
        }
        return privs;
    }

    /**
     * Wraps exactly one resource with ONLY_TOP_RESOURCE, so only the named resource itself is
     * changed.
     */
    private static List<ResourceSetPermission> request(Resource resource, Map<String, Boolean> privs) {
        return Collections.singletonList(
            new ResourceSetPermission(new ResourcePermission(resource, privs), RecursiveType.ONLY_TOP_RESOURCE));
    }

    private static boolean set(UserIdentity uid, Resource resource, Object... nameAndValue) {
        // The tests treat an empty returned list as success and a non-empty one as a refusal.
        return manager.setResourcePermission(request(resource, privs(nameAndValue)), uid).isEmpty();
    }

    private static UserIdentity user(String name) {
        return new UserIdentity(name, IdentityType.USER);
    }

    /** "privilege on db[.table[.column]]" for each grant the principal holds, "+" marking the grant option. */
    private static TreeSet<String> grants(String principal, PrincipalType type) throws Exception {
        // An empty HiveObjectRef lists every privilege of the principal; collecting into a TreeSet
        // sorts and de-duplicates the strings, so toString() gives a stable order to compare
        // against.
        return client.list_privileges(principal, type, new HiveObjectRef()).stream().map(p -> {
            HiveObjectRef ref = p.getHiveObject();
            // Locale.ROOT keeps the lower-casing of names such as INSERT independent of the
            // default locale; for example SELECT with the grant option on sales.orders becomes
            // "select+ on sales.orders".
            return p.getGrantInfo().getPrivilege().toLowerCase(Locale.ROOT) + (p.getGrantInfo().isGrantOption()
                ? "+" : "") + " on " + ref.getDbName() + (null == ref.getObjectName() ? "" : "." + ref.getObjectName())
                + (null == ref.getColumnName() ? "" : "." + ref.getColumnName());
        }).collect(Collectors.toCollection(TreeSet::new));
    }

    private static List<String> roles(String principal, PrincipalType type) throws Exception {
        // Only roles granted to this principal are listed, in the order the metastore returns
        // them.
        return client.list_roles(principal, type).stream().map(Role::getRoleName).collect(Collectors.toList());
    }

    @Test
    public void initPluginCreatesReservedDatabaseRolesAndGrants() throws Exception {
        // Initialisation leaves a reserved database, four roles, and memberships for the admin
        // user and two groups.
        assertTrue(client.getAllDatabases().contains("mrs_reserved"));
        assertTrue(client.listRoleNames().containsAll(
            Arrays.asList("admin", "mrs_reserved_crud", "mrs_default_crud", "mrs_default_read_only")));
        assertTrue(roles("Manager_viewer_183", PrincipalType.GROUP).contains("mrs_default_read_only"));
        assertTrue(roles("ficommon", PrincipalType.GROUP).contains("mrs_reserved_crud"));
        assertTrue(roles("admin", PrincipalType.USER).contains("admin"));
        // The CRUD role holds four database-level privileges on mrs_reserved, none of them with
        // the grant option, since no entry carries "+".
        assertEquals("[create on mrs_reserved, delete on mrs_reserved, insert on mrs_reserved, select on mrs_reserved]",
            grants("mrs_reserved_crud", PrincipalType.ROLE).toString());
        List<HiveObjectPrivilege> readOnly =
            client.list_privileges("mrs_default_read_only", PrincipalType.ROLE, new HiveObjectRef());
        // The read-only role holds a single privilege, on database default, and "hive" is recorded
        // as its grantor.
        assertEquals(1, readOnly.size());
        assertEquals("default", readOnly.get(0).getHiveObject().getDbName());
        assertEquals("hive", readOnly.get(0).getGrantInfo().getGrantor());
        // Exactly one principal is a member of mrs_default_crud.
        assertEquals(1, client.get_principals_in_role(new GetPrincipalsInRoleRequest("mrs_default_crud"))
            .getPrincipalGrantsSize());
    }

    @Test
    public void getResourcesListsDatabasesTablesViewsAndColumns() {
        // The arguments are model, parent (null for the top level), start, count and a name
        // filter.
        assertEquals("[database:default, database:mrs_reserved, database:sales]",
            manager.getResources(DB_MODEL, null, 0, 10, null).getResourceList().toString());
        // The filter "SAL" still finds "sales", so the match ignores case.
        assertEquals("[database:sales]", manager.getResources(DB_MODEL, null, 0, 10, "SAL").getResourceList()
            .toString());
        // Below a database, tables and views both appear, each tagged with its own type.
        assertEquals("[table:sales.orders, view:sales.orders_view]",
            manager.getResources(DB_MODEL, new Resource("sales", "sales", "database"), 0, 10, null)
                .getResourceList().toString());
        // Columns come in declared order, with the partition key dt after the data columns.
        assertEquals("[column:sales.orders.id, column:sales.orders.item, column:sales.orders.amount, "
            + "column:sales.orders.dt]", manager.getResources(DB_MODEL, ORDERS, 0, 10, null).getResourceList()
                .toString());
        // With the filter "I", amount and dt are left out.
        assertEquals("[column:sales.orders.id, column:sales.orders.item]",
            manager.getResources(DB_MODEL, ORDERS, 0, 10, "I").getResourceList().toString());
        // a page: total of all, entries from start
        assertEquals(4, manager.getResources(DB_MODEL, ORDERS, 3, 10, null).getTotalSubResourceNumber());
        // Starting at index 3 of four columns leaves only the fourth, dt.
        assertEquals("[column:sales.orders.dt]",
            manager.getResources(DB_MODEL, ORDERS, 3, 10, null).getResourceList().toString());
        assertEquals("[service:admin]",
            manager.getResources("service_model", null, 0, 10, null).getResourceList().toString());
        // An unknown model gives null, not an empty list.
        assertNull(manager.getResources("unknown_model", null, 0, 10, null));
    }

    @Test
    public void getResourcePermissionShowsTableColumnAndAdminPrivileges() throws Exception {
        UserIdentity uid = user("viewer");
        // One privilege is granted on the table and another on one of its columns, so the reads
        // below can tell inherited privileges from a column's own.
        assertTrue(set(uid, ORDERS, "select", true));
        assertTrue(set(uid, ITEM, "insert", true));

        // With false, the table's own permissions are returned rather than its children's.
        ResourcePermission table = manager.getResourcePermission(DB_MODEL, ORDERS, uid, false, 0, 10, null)
            .getResourceList().get(0);
        // Every supported privilege appears, each paired with its grant_of_ key, and ungranted
        // ones are shown as false rather than left out.
        assertEquals(privs("select", true, "grant_of_select", false, "insert", false, "grant_of_insert", false,
            "update", false, "grant_of_update", false, "delete", false, "grant_of_delete", false),
            table.getPermissions());

        // With true, the table's columns are listed, each with its permissions.
        List<ResourcePermission> columns =
            manager.getResourcePermission(DB_MODEL, ORDERS, uid, true, 0, 10, null).getResourceList();
        assertEquals(4, columns.size());
        // Index 1 is item, following the declared column order.
        ResourcePermission item = columns.get(1);
        assertEquals("sales.orders.item", item.getResource().getResourceFullName());
        // select comes from the table and cannot be changed on the column; insert is the column's own
        assertTrue(item.getPermissions().get("select"));
        assertFalse(item.getPermissionViewDetails().get("select").isAlterable());
        assertTrue(item.getPermissions().get("insert"));
        assertTrue(item.getPermissionViewDetails().get("insert").isAlterable());
        // Column id does not get insert, because insert was granted only on item.
        assertFalse(columns.get(0).getPermissions().get("insert"));

        ResourcePermissionList service =
            manager.getResourcePermission("service_model", null, user("admin"), false, 0, 10, null);
        assertEquals(Collections.singletonMap("manage", true), service.getResourceList().get(0).getPermissions());
        assertFalse(manager.getResourcePermission("service_model", null, uid, false, 0, 10, null)
            .getResourceList().get(0).getPermissions().get("manage"));
    }

    @Test
    public void nothingIsShownWhileHiveAuthorizationIsOff() throws Exception {
        // A second plug-in on the same folder and metastore, with authorization switched off.
        AbstractResourcePermissionManager off = PluginHost.start(HiveAOSManager.class.getName(),
            FOLDER.getRoot().getPath(), new PropertiesPluginUtil(settings("false"), FOLDER.getRoot()));
        // With authorization off, the call returns null rather than a list of false permissions.
        assertNull(off.getResourcePermission(DB_MODEL, ORDERS, user("viewer"), false, 0, 10, null));
    }

    @Test
    public void setResourcePermissionGrantsAndRevokes() throws Exception {
        UserIdentity uid = user("grantee");
        // A grant without grant_of_ keys gives the privileges without the grant option.
        assertTrue(set(uid, ORDERS, "select", true, "insert", true));
        assertEquals("[insert on sales.orders, select on sales.orders]", grants("grantee", PrincipalType.USER).toString());
        // a revoke of X carries the revoke of grant_of_X
        assertTrue(set(uid, ORDERS, "insert", false, "grant_of_insert", false));
        assertEquals("[select on sales.orders]", grants("grantee", PrincipalType.USER).toString());
        // the grant option comes with its privilege, and is revoked on its own
        assertTrue(set(uid, ORDERS, "select", true, "grant_of_select", true));
        assertEquals("[select+ on sales.orders]", grants("grantee", PrincipalType.USER).toString());
        assertTrue(set(uid, ORDERS, "grant_of_select", false));
        assertEquals("[select on sales.orders]", grants("grantee", PrincipalType.USER).toString());
        // column privileges keep their column
        assertTrue(set(uid, ITEM, "update", true));
        assertEquals("[select on sales.orders, update on sales.orders.item]", grants("grantee", PrincipalType.USER).toString());
        assertTrue(set(uid, ITEM, "update", false, "grant_of_update", false));
        assertEquals("[select on sales.orders]", grants("grantee", PrincipalType.USER).toString());

        // a group's privileges go to the role named by the group name up to its last '_'
        assertTrue(set(new UserIdentity("team_01", IdentityType.GROUP), ORDERS, "select", true));
        assertEquals("[select on sales.orders]", grants("team", PrincipalType.ROLE).toString());
        assertTrue(roles("team_01", PrincipalType.GROUP).contains("team"));

        // Manage on the admin service is granted and revoked as membership of the admin role, not
        // as an object privilege.
        Resource admin = new Resource("admin", "admin", "service");
        assertTrue(set(uid, admin, "manage", true));
        assertTrue(roles("grantee", PrincipalType.USER).contains("admin"));
        assertTrue(set(uid, admin, "manage", false));
        assertFalse(roles("grantee", PrincipalType.USER).contains("admin"));
        // a service resource other than admin is refused
        assertFalse(set(uid, new Resource("hive", "hive", "service"), "manage", true));

        // names the resource type does not support are refused, and nothing is granted
        assertFalse(set(uid, ORDERS, "drop", true));
        // Databases do not support grant_of_select.
        assertFalse(set(uid, new Resource("sales", "sales", "database"), "grant_of_select", true));
        // grant_of_X without X, and a revoke of X that leaves grant_of_X, are refused too
        assertFalse(set(uid, ORDERS, "grant_of_insert", true));
        assertFalse(set(uid, ORDERS, "select", false));
        // The refused requests left the earlier select grant unchanged.
        assertEquals("[select on sales.orders]", grants("grantee", PrincipalType.USER).toString());
    }

    @Test
    public void getDependentPermission() {
        // Asking for grant_of_X returns one dependency, under component "Hive", that also asks for
        // X.
        List<ResourceDependPermission> depends = manager.getDependentPermission(
            request(ORDERS, privs("grant_of_select", true, "grant_of_insert", true)));
        assertEquals(1, depends.size());
        assertEquals("Hive", depends.get(0).getComponentName());
        assertEquals(privs("select", true, "insert", true),
            depends.get(0).getPermissions().get(0).getResPerm().getPermissions());
        // A revoke of delete brings a revoke of grant_of_delete along with it.
        assertEquals(privs("grant_of_delete", false), manager.getDependentPermission(
            request(ORDERS, privs("delete", false))).get(0).getPermissions().get(0).getResPerm().getPermissions());
        // A plain grant needs nothing else, so the list is empty.
        assertTrue(manager.getDependentPermission(request(ORDERS, privs("select", true))).isEmpty());
        // A grant option together with a revoke of its own privilege contradicts itself, and the
        // call returns null.
        assertNull(manager.getDependentPermission(request(ORDERS, privs("grant_of_select", true, "select", false))));
    }

    @Test
    public void deleteResourcePermissionRemovesPrivilegesAndRoles() throws Exception {
        UserIdentity uid = user("leaver");
        assertTrue(set(uid, ORDERS, "select", true, "update", true));
        assertTrue(set(uid, ITEM, "insert", true));
        // a database privilege on the tables' own database leaves none of them behind
        assertTrue(set(uid, new Resource("sales", "sales", "database"), "create", true));
        assertTrue(set(uid, new Resource("admin", "admin", "service"), "manage", true));
        // Four object privileges: select and update on the table, insert on the column and create
        // on the database; the admin membership is a role, not a privilege.
        assertEquals(4, grants("leaver", PrincipalType.USER).size());
        assertTrue(manager.deleteResourcePermission(uid));
        assertTrue(grants("leaver", PrincipalType.USER).isEmpty());
        // Deleting the user also removes its admin role membership.
        assertFalse(roles("leaver", PrincipalType.USER).contains("admin"));

        UserIdentity group = new UserIdentity("leavers_01", IdentityType.GROUP);
        assertTrue(set(group, ORDERS, "select", true));
        assertTrue(manager.deleteResourcePermission(group));
        // For a group, deletion drops the role named from the group, here "leavers" from
        // "leavers_01".
        assertFalse(client.listRoleNames().contains("leavers"));
    }

    @Test
    public void cleanupPluginClosesTheClient() throws Exception {
        // This call makes sure the plug-in holds an open connection before cleanup.
        assertNotNull(manager.getResources(DB_MODEL, null, 0, 10, null));
        // The count covers every client, this test's client included.
        int open = metastore.openConnections();
        assertTrue(manager.cleanupPlugin());
        // The server sees the close only later, so the loop polls up to 100 times 50 ms, about
        // five seconds, until the count falls.
        for (int i = 0; i < 100 && metastore.openConnections() >= open; i++) {
            Thread.sleep(50);
        }
        // Exactly one connection fewer means only the plug-in's connection was closed.
        assertEquals(open - 1, metastore.openConnections());
        // the next call connects again
        assertNotNull(manager.getResources(DB_MODEL, null, 0, 10, null));
    }

    @Test
    public void hiveAOSManager1GrantsAsHive1() throws Exception {
        // The HiveAOSManager1 class is started against the same folder and settings.
        AbstractResourcePermissionManager manager1 =
            PluginHost.start(HiveAOSManager1.class.getName(), FOLDER.getRoot().getPath(), util);
        assertTrue(manager1.setResourcePermission(request(ORDERS, privs("select", true)), user("h1_user")).isEmpty());
        // This HiveObjectRef narrows the listing to the table sales.orders.
        List<HiveObjectPrivilege> granted = client.list_privileges("h1_user", PrincipalType.USER,
            new HiveObjectRef(HiveObjectType.TABLE, "sales", "orders", null, null));
        assertEquals(1, granted.size());
        // This manager grants as "hive1" and names its component "Hive1".
        assertEquals("hive1", granted.get(0).getGrantInfo().getGrantor());
        assertEquals("Hive1", manager1.getDependentPermission(request(ORDERS, privs("grant_of_select", true)))
            .get(0).getComponentName());
    }
}
