/*
 * Shared constants for the Hive permission plugin: model and resource-type names, Hive and Hadoop
 * configuration keys, component, role and file names, and status codes. A static initializer fills
 * the supported-privilege arrays and the sets built from them, which PrivNameValidator reads. It
 * also fills the index-paired PRIVILEGES and PRIVILEGES_GRANT lists, which the grant and revoke
 * validators read.
 */
package com.huawei.security.aos.plugin.extern.hive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HiveAOSConst {

    public static final String MODEL_DB_TABLE = "db_table_model";

    public static final String MODEL_SERVICE = "service_model";

    /**
     * Raw ArrayList that the static block fills with MODEL_DB_TABLE and then MODEL_SERVICE.
     */
    public static final List<String> SUPPORT_MODEL_NAMES = new ArrayList();

    public static final String RESOURCE_TYPE_DB = "database";

    public static final String RESOURCE_TYPE_TBL = "table";

    public static final String RESOURCE_TYPE_VIEW = "view";

    public static final String RESOURCE_TYPE_COL = "column";

    public static final String RESOURCE_TYPE_SERVICE = "service";

    /**
     * SERVICE_NAME, SERVICE_FULL_NAME and ROLE_ADMIN all hold "admin" but are separate constants.
     */
    public static final String SERVICE_NAME = "admin";

    public static final String SERVICE_FULL_NAME = "admin";

    public static final String ROLE_ADMIN = "admin";

    public static final String DB_TBL_SEPARATOR = ".";

    public static final String PRIVILEGE_MANAGE = "manage";

    public static final Set<String> SUPPORT_TBL_PRIVS_SET;

    public static final Set<String> SUPPORT_DB_PRIVS_SET;

    public static final Set<String> SUPPORT_READ_ONLY_DB_PRIVS_SET;

    public static final Set<String> SUPPORT_COL_PRIVS_SET;

    /**
     * Base privileges in a fixed order: select, delete, update, insert.
     */
    public static final List<String> PRIVILEGES;

    /**
     * Must stay index-aligned with PRIVILEGES, so that entry i is the grant_of_ form of PRIVILEGES
     * entry i. The grant and revoke validators pair the two lists by index, so reordering only one
     * of them would pair the wrong names.
     */
    public static final List<String> PRIVILEGES_GRANT;

    public static final List<String> PRIVILEGES_DB;

    private static final String[] SUPPORTED_TBL_PRIVS;

    private static final String[] SUPPORTED_DB_PRIVS;

    private static final String[] SUPPORTED_READ_ONLY_DB_PRIVS;

    private static final String[] SUPPORTED_COL_PRIVS;

    /**
     * Returns the array field itself rather than a copy, as do the other two getters.
     */
    public static String[] getSupportedTblPrivs() {
        return SUPPORTED_TBL_PRIVS;
    }

    public static String[] getSupportedDbPrivs() {
        return SUPPORTED_DB_PRIVS;
    }

    public static String[] getSupportedColPrivs() {
        return SUPPORTED_COL_PRIVS;
    }

    public static final String CLIENT_PRINCIPAL = "username.client.kerberos.principal";

    public static final String CLIENT_KEYTAB_FILE = "username.client.keytab.file";


    public static final String SECURITY_AUTHENTICATION = "hadoop.security.authentication";

    public static final String METASTORE_URIS = "hive.metastore.uris";

    public static final String METASTORE_SASL = "hive.metastore.sasl.enabled";

    public static final String METASTORE_PRINCIPAL = "hive.metastore.kerberos.principal";

    public static final String SERVER2_AUTHENTICATION = "hive.server2.authentication";

    public static final String HIVE_AUTHORIZATION = "hive.security.authorization.enabled";

    public static final String METASTORE_SASL_QOP = "hive.metastore.thrift.sasl.qop";

    public static final String HADOOP_SECURITY_AUTH_TO_LOCAL = "hadoop.security.auth_to_local";

    public static final String SERVICE_NAME_HIVE = "hive";

    public static final String COMPONENT_KERBEROS = "KrbClient";

    public static final String COMPONENT_HIVE = "Hive";

    public static final String ROLE_KERBEROS_CLIENT = "KerberosClient";

    public static final String CONF_FILE_KRB5 = "krb5.conf";

    public static final String ROLE_HIVESERVER = "HiveServer";

    public static final String ROLE_METASTORE = "MetaStore";

    public static final String CONF_FILE_HIVE_SITE = "hive-site.xml";

    public static final String CONF_FILE_METASTORE = "hivemetastore-site.xml";

    public static final String CONF_FILE_CORE_SITE = "core-site.xml";

    /**
     * SECURE_MODE_SUCCESS, SECURE_MODE_FAILED and NONSECURE_MODE are distinct ints, so a single
     * int can report any one of the three outcomes.
     */
    public static final int SECURE_MODE_SUCCESS = 1;

    public static final int SECURE_MODE_FAILED = 0;

    public static final int NONSECURE_MODE = -1;

    static {
        SUPPORT_MODEL_NAMES.add(MODEL_DB_TABLE);
        SUPPORT_MODEL_NAMES.add(MODEL_SERVICE);
        // Table and column privileges are the same eight names: each base privilege followed by
        // its grant_of_ form.
        SUPPORTED_TBL_PRIVS = new String[]{"select", "grant_of_select", "delete", "grant_of_delete",
                "update", "grant_of_update", "insert", "grant_of_insert"};
        SUPPORTED_DB_PRIVS = new String[]{"select", "create", "insert", "delete"};
        // The read-only database privileges allow only select, which is a subset of the four
        // database privileges.
        SUPPORTED_READ_ONLY_DB_PRIVS = new String[]{"select"};
        SUPPORTED_COL_PRIVS = new String[]{"select", "grant_of_select", "delete", "grant_of_delete",
                "update", "grant_of_update", "insert", "grant_of_insert"};

        // Sets give PrivNameValidator constant-time name lookups. They are built from the arrays
        // above, so those arrays must be assigned first.
        SUPPORT_TBL_PRIVS_SET = new HashSet<>(Arrays.asList(SUPPORTED_TBL_PRIVS));
        SUPPORT_DB_PRIVS_SET = new HashSet<>(Arrays.asList(SUPPORTED_DB_PRIVS));
        SUPPORT_READ_ONLY_DB_PRIVS_SET = new HashSet<>(Arrays.asList(SUPPORTED_READ_ONLY_DB_PRIVS));
        SUPPORT_COL_PRIVS_SET = new HashSet<>(Arrays.asList(SUPPORTED_COL_PRIVS));
        PRIVILEGES = new ArrayList<>();
        PRIVILEGES_GRANT = new ArrayList<>();
        PRIVILEGES.add("select");
        PRIVILEGES.add("delete");
        PRIVILEGES.add("update");
        PRIVILEGES.add("insert");
        PRIVILEGES_GRANT.add("grant_of_select");
        PRIVILEGES_GRANT.add("grant_of_delete");
        PRIVILEGES_GRANT.add("grant_of_update");
        PRIVILEGES_GRANT.add("grant_of_insert");
        // Arrays.asList returns a fixed-size list backed by SUPPORTED_DB_PRIVS, so it keeps that
        // array's order: select, create, insert, delete.
        PRIVILEGES_DB = Arrays.asList(SUPPORTED_DB_PRIVS);
    }

}
