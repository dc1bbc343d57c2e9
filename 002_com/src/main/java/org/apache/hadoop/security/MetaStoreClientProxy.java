/*
 * Wraps one shared Hive metastore client that an authorization plugin uses to read, grant and
 * revoke privileges on databases, tables, views and columns, and to manage roles. getInstance
 * builds the shared instance, and its constructor runs init. init reads Hive settings from the
 * plugin utility, logs in from a Kerberos keytab when HiveServer uses Kerberos, and opens the
 * client. Query, grant and revoke operations first call tryReconnect, which probes the client and
 * rebuilds it through reconnect and init when the probe fails. Resources arrive as dotted full
 * names that getSplitNames breaks into parts; getPrivilegeBag turns these parts and a privilege
 * map into Thrift privilege bags. Group identities are mapped to roles through
 * groupNameToRoleName.
 */
package org.apache.hadoop.security;

import com.huawei.bigdata.om.author.plugin.extern.common.IdentityType;
import com.huawei.bigdata.om.author.plugin.extern.common.Resource;
import com.huawei.bigdata.om.author.plugin.extern.common.UserIdentity;
import com.huawei.bigdata.om.author.plugin.extern.util.IAuthomPluginUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.ConfigValSecurityException;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.GetPrincipalsInRoleRequest;
import org.apache.hadoop.hive.metastore.api.GetPrincipalsInRoleResponse;
import org.apache.hadoop.hive.metastore.api.HiveObjectPrivilege;
import org.apache.hadoop.hive.metastore.api.HiveObjectRef;
import org.apache.hadoop.hive.metastore.api.HiveObjectType;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.PrincipalPrivilegeSet;
import org.apache.hadoop.hive.metastore.api.PrincipalType;
import org.apache.hadoop.hive.metastore.api.PrivilegeBag;
import org.apache.hadoop.hive.metastore.api.PrivilegeGrantInfo;
import org.apache.hadoop.hive.metastore.api.Role;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.UnknownDBException;
import org.apache.hadoop.hive.metastore.client.builder.DatabaseBuilder;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.security.authorization.AuthorizationUtils;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrincipal.HivePrincipalType;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilege;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject.HivePrivilegeObjectType;
import org.apache.hadoop.security.authentication.util.KerberosUtil;
import org.apache.thrift.TException;

public class MetaStoreClientProxy {
    private static Log LOG = LogFactory.getLog(MetaStoreClientProxy.class); 
    /**
     * The connection every operation goes through; init replaces it on each reconnect, and it is
     * null until init succeeds.
     */
    private IMetaStoreClient metaStoreClient;
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile MetaStoreClientProxy instance = null;
    private LoginContext loginCtx;
    private Subject subject;
    /**
     * JAAS application name; HadoopConfiguration returns its keytab login entry only for this
     * exact name.
     */
    private static final String HADOOP_LOGIN_MODULE = "hive-keytab-kerberos";
    /**
     * Static and written by init in Kerberos mode; HadoopConfiguration's static initializer copies
     * the value current when that nested class is first loaded.
     */
    private static String keytabFile = null;
    private String installPath;
    private IAuthomPluginUtil pluginUtil;
    /**
     * Written by init in Kerberos mode and copied into HadoopConfiguration's options the same way
     * as keytabFile.
     */
    private static String userPrincipal;
    /**
     * Selects the service instance: 0 reads "Hive"/"HiveServer" settings, and n reads
     * "Hive<n>"/"HiveServer<n>".
     */
    private int numOfService = 0;
    private static Object lock = new Object();
    /**
     * Built by init and used again by createDatabase when building a Database object.
     */
    private HiveConf conf;

    /**
     * JAAS configuration holding one REQUIRED Kerberos login module entry, which logs in from a
     * keytab without prompting and keeps the key; any name other than HADOOP_LOGIN_MODULE gets
     * null.
     */
    private  static class HadoopConfiguration extends Configuration {

        private static final Map<String, String> HIVE_KERBEROS_OPTION 
            = new HashMap<String, String>();
        static {
            HIVE_KERBEROS_OPTION.put("debug", "false");
            HIVE_KERBEROS_OPTION.put("doNotPrompt", "true");
            HIVE_KERBEROS_OPTION.put("useKeyTab", "true");
            HIVE_KERBEROS_OPTION.put("keyTab", keytabFile);
            HIVE_KERBEROS_OPTION.put("principal", userPrincipal);
            HIVE_KERBEROS_OPTION.put("storeKey", "true");
            HIVE_KERBEROS_OPTION.put("refreshKrb5Config", "true");
        }
        private static final AppConfigurationEntry HIVE_KERBEROS_CONF
            = new AppConfigurationEntry(KerberosUtil.getKrb5LoginModuleName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, 
            HIVE_KERBEROS_OPTION);
        private static final AppConfigurationEntry[] HIVE_KEYTAB_KERBEROS_CONF
            = new AppConfigurationEntry[]{HIVE_KERBEROS_CONF};

        /**
         * Every call with the matching name returns the same shared array.
         */
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            if (HADOOP_LOGIN_MODULE.equals(name)) {
                return HIVE_KEYTAB_KERBEROS_CONF;
            }
            return null;
        }
    }

    /**
     * Copies six settings from the plugin's stored configuration files into a fresh HiveConf:
     * metastore URIs, the metastore Kerberos principal and the SASL flag and QOP from
     * hive-site.xml and hivemetastore-site.xml, plus auth_to_local and RPC protection from
     * core-site.xml. comp and role pick which service instance's files are read.
     */
    private HiveConf getHiveConf(String comp, String role) {
        LOG.info("Start to get hiveConf.");
        HiveConf conf = new HiveConf();
        String metaStoreUris = pluginUtil.getComponentConfiguration(comp, role, "hive-site.xml",
            "hive.metastore.uris");
        LOG.info("Get hive.metastore.uris: " + metaStoreUris);
        conf.set("hive.metastore.uris", metaStoreUris);
        String saslEnable = pluginUtil.getComponentConfiguration(comp, role, "hivemetastore-site.xml",
            "hive.metastore.sasl.enabled");
        LOG.info("Get hive.metastore.sasl.enabled: " + saslEnable);
        conf.set("hive.metastore.sasl.enabled", saslEnable);        
        String metaStorePrincipal = pluginUtil.getComponentConfiguration(comp, role, "hive-site.xml",
            "hive.metastore.kerberos.principal");
        conf.set("hive.metastore.kerberos.principal", metaStorePrincipal); 
        String saslQop = pluginUtil.getComponentConfiguration(comp, role, "hivemetastore-site.xml",
            "hive.metastore.thrift.sasl.qop");
        conf.set("hive.metastore.thrift.sasl.qop", saslQop); 
        String hadoopAuthToLocal = pluginUtil.getComponentConfiguration(comp, role, "core-site.xml",
            "hadoop.security.auth_to_local");
        LOG.info("Get hadoop.security.auth_to_local: " + hadoopAuthToLocal);
        conf.set("hadoop.security.auth_to_local", hadoopAuthToLocal); 
        String hadoopRpcProtection = pluginUtil.getComponentConfiguration(comp, role, "core-site.xml",
            "hadoop.rpc.protection");
        LOG.info("Get hadoopRpcProtection: " + hadoopRpcProtection);
        conf.set("hadoop.rpc.protection", hadoopRpcProtection); 
        LOG.info("Finished get hiveConf.");
        return conf;
    }

    /**
     * Builds the configuration, performs the Kerberos login when needed and opens a new metastore
     * client; it is called by the constructor and again by reconnect, and any failure is thrown to
     * the caller.
     */
    private void init() throws Exception {
        // For example, numOfService 2 gives comp "Hive2" and role "HiveServer2", while 0 gives
        // "Hive" and "HiveServer".
        String comp = numOfService == 0?"Hive":"Hive" + numOfService;
        String role = numOfService == 0?"HiveServer":"HiveServer" + numOfService;
        conf = getHiveConf(comp, role);        
        String authentication = pluginUtil.getComponentConfiguration(comp, role, "hive-site.xml",
            "hive.server2.authentication");
        // The login steps run only when HiveServer authentication is KERBEROS, compared ignoring
        // case; otherwise the client opens with the plain configuration.
        if ("KERBEROS".equalsIgnoreCase(authentication)) {
            // The metastore's own Kerberos principal is reused as the identity this process logs
            // in with.
            userPrincipal = pluginUtil.getComponentConfiguration(comp, role, "hive-site.xml",
                "hive.metastore.kerberos.principal");
            if (null == userPrincipal || userPrincipal.isEmpty()) throw new Exception("Failed to get user principal.");
            // The user name is the text before '@'; for example "hive/host@REALM" gives
            // "hive/host". A principal without '@' makes indexOf return -1, and substring then
            // throws out of init.
            String userName = userPrincipal.substring(0, userPrincipal.indexOf("@"));
            LOG.info("User principal is " + userPrincipal +"  user name is " + userName);
            // For example, installPath "/opt/x" gives "/opt/x/hive.keytab" for service 0 and
            // "/opt/x/hive2.keytab" for service 2.
            keytabFile = installPath + "/hive" + (numOfService == 0?"":numOfService) + ".keytab";        
            // The plugin utility writes the keytab to that path; a non-zero return code aborts
            // init.
            int ret = pluginUtil.getUserKeytab(userName, keytabFile);
            if (0 != ret) throw new Exception("Failed to get keytab file.");  
            String aosPath = System.getenv("AOS_COMPONENT_WATCH_DIR");
            LOG.info("aos path is " + aosPath);
            // The Kerberos client file is written one directory above the component watch
            // directory.
            String krb5Path = aosPath + "/../krb5.conf";
            ret = pluginUtil.getConfigFile("KrbClient", "KerberosClient", "krb5.conf", krb5Path);
            if (0 != ret) throw new Exception("Failed to get kerberos client configuration.");
            // Set before the login below so that the Kerberos login reads this file.
            System.setProperty("java.security.krb5.conf",krb5Path);
            conf.set("username.client.keytab.file", keytabFile);
            conf.set("username.client.kerberos.principal", userPrincipal);
            conf.set("hadoop.security.authentication", "KERBEROS");
            // setConfiguration must run before loginUserFromKeytab so that UserGroupInformation is
            // already in Kerberos mode; the login applies to the whole process.
            UserGroupInformation.setConfiguration(conf);
            UserGroupInformation.loginUserFromKeytab(userPrincipal, keytabFile);
        }
        try
        {
            // A MetaException is logged and swallowed here; the null check below turns that into a
            // LoginException. The field is cleared first, so the old, closed client cannot pass
            // that check on reconnect.
            metaStoreClient = null;
            metaStoreClient = new HiveMetaStoreClient(conf);
        }
        catch (MetaException e)
        {
            LOG.error("Failed to initialize metastore client.", e);
        }
        if (null == metaStoreClient) throw new LoginException("Failed to initialize metastore client.");
    }

    /**
     * With a negative count the constructor logs and returns before setting any field, so
     * metaStoreClient stays null.
     */
    private MetaStoreClientProxy(int numOfService, String installPath, IAuthomPluginUtil pluginUtil) throws Exception {
        if (numOfService < 0) {
            LOG.error("numOfService is negative");
            return;
        }
        this.installPath = installPath;
        this.pluginUtil = pluginUtil;
        this.numOfService = numOfService;
        init();
    }
    
    /**
     * Double-checked locking: the arguments matter only on the call that actually creates the
     * instance, and later calls return that instance whatever they pass. If the constructor
     * throws, instance stays null and the next call tries again.
     */
    public static MetaStoreClientProxy getInstance(int numOfService, String installPath, IAuthomPluginUtil pluginUtil) throws Exception {
        if (null == instance) {
            synchronized(lock) {
                if (null == instance) {
                    instance = new MetaStoreClientProxy(numOfService, installPath, pluginUtil);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the privileges on one column, keyed by principal name. It returns null for any null
     * argument, a failed reconnect or a Thrift or Hive error.
     */
    public Map<String, List<PrivilegeGrantInfo>> getColResourcePriv(String dbName, String tblName, String colName, UserIdentity uid)
    {     

        if (null == metaStoreClient || null == dbName || null == tblName || null == colName ||
            null == uid || null == uid.getName())
        {
            return null;
        }
        
        if (!tryReconnect()) {
            return null;
        }
        
        // The column privilege object carries only the database and table, so the column name is
        // set on the Thrift reference afterwards.
        HivePrivilegeObject hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.COLUMN, dbName, tblName);
        try
        {
            HiveObjectRef hiveObject = AuthorizationUtils.getThriftHiveObjectRef(hivePrivObject);
            hiveObject.setColumnName(colName);
            return getResourcePriv(hiveObject, uid);
        }
        catch (TException e)
        {
            LOG.error("Failed to connect to thrift server.", e);
        }
        catch (HiveException e) {
            LOG.error("Failed to get get privileges", e);
        }
        return null;
    }    
    
    /**
     * Same as the column variant but for a table or view; any null argument, failed reconnect or
     * error gives null.
     */
    public Map<String, List<PrivilegeGrantInfo>> getTblResourcePriv(String dbName, String tblName, UserIdentity uid)
    {
        if (null == metaStoreClient || null == dbName || null == tblName || null == uid || null == uid.getName())
        {
            return null;
        }
        
        if (!tryReconnect()) {
            return null;
        }

        HivePrivilegeObject hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.TABLE_OR_VIEW, dbName, tblName);
        try
        {
            HiveObjectRef hiveObject = AuthorizationUtils.getThriftHiveObjectRef(hivePrivObject);
            return getResourcePriv(hiveObject, uid);
        }
        catch (MetaException e)
        {
            String fullName = new StringBuilder(dbName).append(".").append(tblName).toString();
            LOG.error("Failed to get get privileges for table: " + fullName, e);
        }
        catch (TException e)
        {
            LOG.error("Failed to connect to thrift server.", e);
        }
        catch (HiveException e) {
            LOG.error("Failed to get get privileges", e);
        }

        return null;
    }
    
    /**
     * Database-level privileges for the identity; a null table name is passed because a database
     * object has no table part.
     */
    public Map<String, List<PrivilegeGrantInfo>> getDBResourcePriv(String dbName, UserIdentity uid)
    {
        if( null == metaStoreClient || null == dbName || null == uid || null == uid.getName())
        {
            return null;
        }
        
        if (!tryReconnect()) {
            return null;
        }

        HivePrivilegeObject hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.DATABASE, dbName, null);
        try
        {
            HiveObjectRef hiveObject = AuthorizationUtils.getThriftHiveObjectRef(hivePrivObject);
            return getResourcePriv(hiveObject, uid);
        }
        catch (MetaException e)
        {
            LOG.error("Failed to get get privileges for database: " + dbName, e);
        }
        catch (TException e)
        {
            LOG.error("Failed to connect to thrift server.", e);
        }
        catch (HiveException e) {
            LOG.error("Failed to get get privileges", e);
        }

        return null;
    }
    
    /**
     * USER identities are queried by user name; any other identity type is queried as a
     * one-element group list.
     */
    private Map<String, List<PrivilegeGrantInfo>> getResourcePriv(HiveObjectRef hiveObject, UserIdentity uid)
        throws MetaException, TException
    {
        PrincipalPrivilegeSet privSet;
        if (uid.getType().equals(IdentityType.USER))
        {
            privSet = metaStoreClient.get_privilege_set(hiveObject, uid.getName(), null);
        }
        else
        {
            List<String> groups = new ArrayList<String>();
            groups.add(uid.getName());
            privSet = metaStoreClient.get_privilege_set(hiveObject, null, groups);
        }
        // Merges the user, group and role maps, keyed by principal name. When the same name
        // appears in two maps, e.g. a user and a role both called "dev", their grant lists are
        // joined; null maps are skipped.
        return Stream.of(privSet.getUserPrivileges(), privSet.getGroupPrivileges(), privSet.getRolePrivileges())
            .filter(m -> m != null)
            .flatMap(m -> m.entrySet().stream())
            .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue(), (a, b) -> {
                List<PrivilegeGrantInfo> merged = new ArrayList<PrivilegeGrantInfo>(a);
                merged.addAll(b);
                return merged;
            }));
    }

    /**
     * Returns null when the reconnect fails or the metastore call throws, so callers cannot tell
     * an error from a missing result.
     */
    public List<String> getAllDatabases()
    {
        if (!tryReconnect()) {
            return null;
        }

        List<String> databases = null;
        try
        {
            databases = metaStoreClient.getAllDatabases();
        }
        catch (MetaException e)
        {
            LOG.error("Failed to get all databases.", e);
        }
        catch (TException e)
        {
            LOG.error("Failed to connect to thrift server.", e);
        }

        return databases;
    }
    
    /**
     * Returns null on a failed reconnect and on a Thrift error, including an unknown database.
     */
    public List<String> getAllTables(String dbName)
    {
        if (!tryReconnect()) {
            return null;
        }

        List<String> tblNames = null;
        try
        {
            tblNames = metaStoreClient.getAllTables(dbName);
        }
        catch (MetaException e)
        {
            LOG.error("Failed to get tables from database:" + dbName, e);
        }
        catch (UnknownDBException e) {
            LOG.error("Database name " + dbName + " is unknown.", e);
        }
        catch (TException e) {
            LOG.error("Failed to connect to thrift server.", e); 
        }

        return tblNames;
    }
    
    /**
     * Case-insensitive comparison of the table type against "VIRTUAL_VIEW"; a failed reconnect, a
     * missing table or a Thrift error all give false.
     */
    public boolean isView(String dbName, String tblName)
    {
        LOG.info("InFunction isView: " + dbName + " : " + tblName);
        if (!tryReconnect()) {
            return false;
        }

        boolean isView = false;
        try
        {
            Table table = metaStoreClient.getTable(dbName, tblName);
            if(table == null){
                return false;
            }
            isView = TableType.VIRTUAL_VIEW.toString().equalsIgnoreCase(table.getTableType());
        }
        catch (TException e) {
            LOG.error("Failed to connect to thrift server.", e);
        }

        return isView;
    }
    
    /**
     * Returns regular columns first, then partition keys; for example, a table with columns id and
     * name partitioned by dt gives [id, name, dt].
     */
    public List<String> getAllColumns(String dbName, String tblName) {
        if (!tryReconnect()) {
            return null;
        }

        // Created before the call, so a metastore error returns this empty list, while a failed
        // reconnect or a null table returns null.
        List<String> colNames = new ArrayList<String>();
        try {
            Table table = metaStoreClient.getTable(dbName, tblName);
            if(table == null){
                return null;
            }
            List<FieldSchema> colsFieldSchemas = table.getSd().getCols();
            for (FieldSchema colFieldSchema : colsFieldSchemas) {
                colNames.add(colFieldSchema.getName());
            }
            List<FieldSchema> partFieldSchemas = table.getPartitionKeys();
            for (FieldSchema partFieldSchema : partFieldSchemas) {
                colNames.add(partFieldSchema.getName());
            }
        }
        catch (MetaException e) {
            LOG.error("Failed to get columns from table:" + tblName, e);
        }
        catch (NoSuchObjectException e) {
            LOG.error("table name " + tblName + " is unknown.", e);
        }
        catch (TException e) {
            LOG.error("Failed to connect to thrift server.", e); 
        }

        return colNames;
    }
    


    /**
     * A USER identity becomes a USER principal and any other type becomes a GROUP principal; the
     * grantor is always treated as a user.
     */
    private PrivilegeBag getPrivilegeBag(Resource resource, Map<String, Boolean> privs, UserIdentity uid, String grantor) {
        HivePrincipal grantorPrincipal = new HivePrincipal(grantor, HivePrincipalType.USER);
        HivePrincipalType type = HivePrincipalType.USER;

        if (uid.getType().equals(IdentityType.USER))
            type = HivePrincipalType.USER;
        else
            type = HivePrincipalType.GROUP;

        HivePrincipal hivePrincipal = new HivePrincipal(uid.getName(), type);
        return getPrivilegeBag(resource, privs, hivePrincipal, grantorPrincipal);
    }
    
    /**
     * Maps the resource type to a Hive privilege object; for column resources only the database
     * and table parts are used, and the column name is not set here.
     */
    private HiveObjectRef convertResourceToHivePrivilegeObject(Resource resource) throws HiveException
    {
        HivePrivilegeObject hivePrivObject = null;
        String[] names = getSplitNames(resource.getResourceFullName(), resource.getResourceType());
        if ("database".equals(resource.getResourceType()))
        {
            hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.DATABASE, names[0], null);            
        }
        else
        {
            if ("table".equals(resource.getResourceType()) || "view".equals(resource.getResourceType()))
            {
                hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.TABLE_OR_VIEW, names[0], names[1]);
            }
            else 
            {
                if ("column".equals(resource.getResourceType()))
                {
                    hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.COLUMN, names[0], names[1]);
                }
            }
         }
        
        return AuthorizationUtils.getThriftHiveObjectRef(hivePrivObject);
    }

    /**
     * Returns an empty bag, never null, when the name does not fit the type or the type is
     * unknown.
     */
    public PrivilegeBag getPrivilegeBag(Resource resource, Map<String, Boolean> privs, HivePrincipal hivePrincipal,
                                        HivePrincipal grantorPrincipal) {

        // column stays null except for column resources, so setColumnName below clears the column
        // for databases and tables.
        HivePrivilegeObject hivePrivObject = null;
        String column = null;
        // names is null when the dotted name has the wrong number of parts for the type, for
        // example "db.t" given as a column.
        String[] names = getSplitNames(resource.getResourceFullName(), resource.getResourceType());
        PrivilegeBag privBag = new PrivilegeBag();
        if (null == names) {
            return privBag;
        }

        if ("database".equals(resource.getResourceType())) {
            hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.DATABASE, names[0], null);
        } else if ("table".equals(resource.getResourceType()) || "view".equals(resource.getResourceType())) {
            hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.TABLE_OR_VIEW, names[0], names[1]);
        } else if ("column".equals(resource.getResourceType())) {
            hivePrivObject = new HivePrivilegeObject(HivePrivilegeObjectType.COLUMN, names[0], names[1]);
            column = names[2];
        } else {
            return privBag;
        }

        try {
            HiveObjectRef privObj = AuthorizationUtils.getThriftHiveObjectRef(hivePrivObject);
            privObj.setColumnName(column);

            // Each key is a privilege name and each value is its grant-option flag; for example
            // {"SELECT": true, "INSERT": false} adds two entries that share one object reference.
            for (Entry<String, Boolean> priv : privs.entrySet()) {
                String privKey = priv.getKey();
                boolean withGrantOption = priv.getValue();
                HivePrivilege privilege = new HivePrivilege(privKey, null);
                PrivilegeGrantInfo grantInfo =
                    AuthorizationUtils.getThriftPrivilegeGrantInfo(privilege, grantorPrincipal, withGrantOption, 0);
                HiveObjectPrivilege objPriv =
                    new HiveObjectPrivilege(privObj, hivePrincipal.getName(),
                        AuthorizationUtils.getThriftPrincipalType(hivePrincipal.getType()), grantInfo,
                        grantInfo.getGrantor());

                privBag.addToPrivileges(objPriv);
            }
        } catch (HiveException e) {
            LOG.error("Failed to grant", e);
        }

        return privBag;
    }
    
    /**
     * Defaults grantGroup to true, so group grants also grant the derived role to the group.
     */
    public boolean grantPrivileges(Resource resource, Map<String, Boolean> privs, UserIdentity uid, String grantor) {
        return grantPrivileges(resource, privs, uid, grantor, true);
    }

    /**
     * Grants privileges to a user directly, or to the role derived from a group name.
     * When grantGroup is set, the role is also granted to the group.
     */
    public boolean grantPrivileges(Resource resource,
                                   Map<String, Boolean> privs,
                                   UserIdentity uid,
                                   String grantor, 
                                   boolean grantGroup) {
        if(!tryReconnect()){
            return false;
        }

        // An empty privilege map fails at once, without building a bag or contacting the
        // metastore.
        if(privs.isEmpty()){
            return false;
        }

        HivePrincipal grantorPrincipal = new HivePrincipal(grantor, HivePrincipalType.USER);
        if (uid.getType() == IdentityType.USER) {
            HivePrincipal userPrincipal = new HivePrincipal(uid.getName(), HivePrincipalType.USER);
            PrivilegeBag privBag = getPrivilegeBag(resource, privs, userPrincipal, grantorPrincipal);
            try {
                return metaStoreClient.grant_privileges(privBag);
            } catch (MetaException e) {
                LOG.error("Failed to grant privileges.", e);
            } catch (TException e) {
                LOG.error("Failed to connect to thrift server.", e);
            }
            return false;
        } else {
            // For a group such as "sales_team" the privileges go to role "sales", while the group
            // principal keeps the full name.
            HivePrincipal rolePrincipal = new HivePrincipal(groupNameToRoleName(uid.getName()), HivePrincipalType.ROLE);
            HivePrincipal groupPrincipal = new HivePrincipal(uid.getName(), HivePrincipalType.GROUP);

            PrivilegeBag privBag;
            try {
                // The role is created first if absent, because granting to a missing role would
                // fail; a creation failure arrives here as a TException.
                ensureRoleExists(rolePrincipal.getName(), grantor);
                privBag = getPrivilegeBag(resource, privs, rolePrincipal, grantorPrincipal);

                LOG.info(privBag.toString());
                if (!metaStoreClient.grant_privileges(privBag)) {
                    LOG.error("Failed to grant_privileges to role " + rolePrincipal.getName());
                    return false;
                } else {
                    LOG.info("Privileges granted to role " + rolePrincipal.getName());
                }
            } catch (TException e) {
                LOG.error("Failed to grant_privileges to role " + rolePrincipal.getName(), e);
                return false;
            }
            // With grantGroup false, success means only that the role holds the privileges.
            if(!grantGroup){
                return true;
            }
            try {                
                // If granting the role to the group fails, the privileges just given to the role
                // are revoked so the grant does not stay half done; the role itself is kept.
                if(ensureRoleGrantedToPrincipal(grantorPrincipal, rolePrincipal, groupPrincipal)){
                    return true;
                }                    
                LOG.error("Failed to grant_role to group " + groupPrincipal.getName() + ", need revoke granted privileges.");
                if (!metaStoreClient.revoke_privileges(privBag, false)) {
                    LOG.error("Failed to revoke granted privileges.");
                }
                LOG.info("revoke granted privileges done.");
            } catch (TException e) {
                // A Thrift error in the role grant is handled the same way: revoke the role's new
                // privileges, then log and return false.
                try {
                    metaStoreClient.revoke_privileges(privBag, false);
                } catch (TException ex) {
                    LOG.error("Failed to revoke_privileges.", ex);
                }
                LOG.error("Failed to grant_role " + rolePrincipal.getName() + " granted to GROUP " +
                          groupPrincipal.getName(), e);
            }
            return false;
        }

    }


    /**
     * First lists who already holds the role, matching on principal type name and on principal
     * name ignoring case. grant_role is called only when there is no match, with the grantor as a
     * USER and no grant option. The method returns false only when grant_role reports failure;
     * Thrift errors are thrown to the caller.
     */
    public boolean ensureRoleGrantedToPrincipal(HivePrincipal grantorPrincipal, HivePrincipal rolePrincipal, HivePrincipal granteePrincipal) throws TException {
        // Look up the principals the role is already granted to
        final GetPrincipalsInRoleResponse principalsInRole = 
            metaStoreClient.get_principals_in_role(new GetPrincipalsInRoleRequest(rolePrincipal.getName()));

        final boolean roleGrantedToGroup = principalsInRole.getPrincipalGrants().stream()
            .anyMatch(rolePrincipalGrant ->
                        rolePrincipalGrant.getPrincipalType().name().equals(granteePrincipal.getType().name())
                        && granteePrincipal.getName().equalsIgnoreCase(rolePrincipalGrant.getPrincipalName()));
        
        if(!roleGrantedToGroup) {
            // The grantee type is converted by enum name, so USER, GROUP and ROLE map to the
            // Thrift principal types of the same name.
            if (!metaStoreClient.grant_role(rolePrincipal.getName(), granteePrincipal.getName(),
                PrincipalType.valueOf(granteePrincipal.getType().name()), grantorPrincipal.getName(),
                PrincipalType.USER, false)) {
                return false;
            }
        }
            
        LOG.info("Role " + rolePrincipal.getName() +
            (roleGrantedToGroup ? " already granted to " + granteePrincipal.getType()
                : " granted to " + granteePrincipal.getType()) + " " + granteePrincipal.getName());
        return true;
    }
    
    
    /**
     * Extract role name from group name by truncating everything after last '_'
     * @param groupName group name to be extracted from
     * @return extracted name or input name itself
     */
    private String groupNameToRoleName(String groupName) {
        // Only an underscore after the first character counts: "a_b_c" gives "a_b", "_x" stays
        // "_x", and "plain" stays "plain".
        final int indexOfSeparator = groupName.lastIndexOf("_");
        return (indexOfSeparator > 0) ? groupName.substring(0, indexOfSeparator) : groupName;
    }

    /**
     * Role lookup is an exact, case-sensitive match on the listed names; a failed creation is
     * turned into a TException so callers handle it like a Thrift error.
     */
    public void ensureRoleExists(String roleName, String grantor) throws TException {
        if(!metaStoreClient.listRoleNames().contains(roleName)) {
            if(!metaStoreClient.create_role(new Role(roleName, 0, grantor))){
                throw new TException("failed to create role " + roleName);
            }
            LOG.info("Role " + roleName + " created.");
        }
    }
    public boolean roleExists(String roleName) throws TException {
        return metaStoreClient.listRoleNames().contains(roleName);
    }

    /**
     * justGrantOption is passed as revoke_privileges' grant-option flag. An empty map or a failed
     * reconnect returns false before any call.
     */
    public boolean revokePrivilege(Resource resource, Map<String, Boolean> privs, UserIdentity uid,
                                   String grantor, boolean justGrantOption) {
        if (!tryReconnect()) {
            return false;
        }
        if (privs.isEmpty()) {
            return false;
        }

        HivePrincipal grantorPrincipal = new HivePrincipal(grantor, HivePrincipal.HivePrincipalType.USER);
        try {

            PrivilegeBag privBag;
            if (uid.getType() == IdentityType.USER) {
                HivePrincipal userPrincipal = new HivePrincipal(uid.getName(), HivePrincipal.HivePrincipalType.USER);
                privBag = getPrivilegeBag(resource, privs, userPrincipal, grantorPrincipal);
            } else {
                HivePrincipal rolePrincipal = new HivePrincipal(groupNameToRoleName(uid.getName()),
                    HivePrincipal.HivePrincipalType.ROLE);
                HivePrincipal groupPrincipal = new HivePrincipal(uid.getName(), HivePrincipal.HivePrincipalType.GROUP);

                // A group's privileges are revoked from its derived role when that role exists,
                // otherwise from the group principal itself, matching where grantPrivileges may
                // have put them.
                if(roleExists(rolePrincipal.getName())) {
                    privBag = getPrivilegeBag(resource, privs, rolePrincipal, grantorPrincipal);
                }
                else{
                    privBag = getPrivilegeBag(resource, privs, groupPrincipal, grantorPrincipal);
                }
                
            }

            return metaStoreClient.revoke_privileges(privBag, justGrantOption);
        } catch (MetaException e) {
            LOG.error("Failed to grant privileges.", e);
        } catch (TException e) {
            LOG.error("Failed to connect to thrift server.", e);
        }
        return false;    }


    /**
     * Grants the fixed role "admin" with grant option, or revokes it; a GROUP identity is treated
     * as a group and any other type as a user.
     */
    public boolean grantOrRevokeAdminRole(UserIdentity uid, String grantor, boolean isGrant){
        if (null == uid){
            LOG.error("Failed to grant admin role, uid is null");
            return false;
        }
        if(!tryReconnect()){
            return false;
        }
        boolean success = false;
        PrincipalType principalType = PrincipalType.USER;
        if (IdentityType.GROUP.equals(uid.getType())){
            principalType = PrincipalType.GROUP;
        }
        try {
            if(isGrant){
                success = metaStoreClient.grant_role("admin", uid.getName(), principalType, grantor, PrincipalType.USER,true);                
            }else{
                success = metaStoreClient.revoke_role("admin", uid.getName(), principalType, false);                
            }            
        } catch (MetaException e) {
            LOG.error("Failed to get roles.", e);
        } catch (TException e) {
            LOG.error("Failed to connect to thrift server.", e);
        }
        return success;
    }
    
    /**
     * Returns an empty list, not null, when the reconnect fails or the metastore call throws.
     */
    public List<String> listRoleNames(UserIdentity uid)
    {
        List<String> roleNames = new ArrayList<String>();
        if(!tryReconnect()){
            return roleNames;
        }
        
        PrincipalType principalType = PrincipalType.USER;
        if (IdentityType.GROUP.equals(uid.getType())){
            principalType = PrincipalType.GROUP;
        }
        try {
            List<Role> roles = metaStoreClient.list_roles(uid.getName(), principalType);
            for (Role role : roles) {
                roleNames.add(role.getRoleName());
            }
        } catch (MetaException e) {
            LOG.error("Failed to get roles.", e);
        } catch (TException e) {
            LOG.error("Failed to connect to thrift server.", e);
        }
        return roleNames;
    }

    /**
     * Logs out and closes the old client, where failures only log warnings, then runs init again
     * to build a new client and login; it returns false if init throws.
     */
    private boolean reconnect(){
        LOG.info("Metastore server is gone, trying to reconnect.");
        if (null != loginCtx) {
            try {
                loginCtx.logout();
            } catch (LoginException e) {
                LOG.warn("logout failed.");
            }    
        }
        if (null != metaStoreClient){
            try {
                metaStoreClient.close();
            } catch (Exception e){
                LOG.warn("close metastore client failed.");
            }
        }
        try {
            init();
        } catch (Exception e) {
            LOG.error("reinitialize metastoreclient failed.", e);
            return false;
        }
        return true;
    }

    /**
     * Synchronized so that concurrent callers do not rebuild the client at the same time. A config
     * lookup serves as a liveness probe: ConfigValSecurityException still means the server
     * answered, so the connection counts as alive, while any other Thrift error or a null client
     * triggers reconnect.
     */
    private synchronized boolean tryReconnect() {
        try {
            if (null != metaStoreClient){
                metaStoreClient.getConfigValue("hive.server2.thrift.port", "10000");
                return true;
            } else {
                return reconnect();
            }
        } catch (ConfigValSecurityException e) {
            LOG.error("Failed to get configuration value.", e);
            return true;
        } catch (TException e) {
            return reconnect();
        }
    }

    /**
     * Logs out and closes the client without clearing the field; a later tryReconnect probe on the
     * closed client fails and triggers reconnect.
     */
    public void close() {
        if (null != loginCtx) {
            try {
                loginCtx.logout();
            } catch (LoginException e) {
                LOG.error("Failed to logout.", e);
            }    
        }
        if (null != metaStoreClient){
            metaStoreClient.close();
        }
    }

    /**
     * Builds the database in catalog "hive" from the stored configuration; this call does not
     * check the connection first, and any Thrift error returns false.
     */
    public boolean createDatabase(String databaseName) {
        try {
            Database db = new DatabaseBuilder()
                                .setCatalogName("hive")
                                .setName(databaseName)
                                .build(conf);
            metaStoreClient.createDatabase(db);
            return true;
        } catch (TException e) {
            LOG.error("Failed to create database " + databaseName, e);
        }
        return false;
    }
    
    /**
     * Drops the role derived from the identity's name whatever the identity type; the drop_role
     * result is returned as is.
     */
    public boolean deleteResourceRolePermission(UserIdentity uid)
    {
        if (!tryReconnect()) {
            return false;
        }
        
        String roleName = groupNameToRoleName(uid.getName());
        try {
            return metaStoreClient.drop_role(roleName);
        } catch (TException e) {
            LOG.error("Failed to drop_role " + roleName, e);
        }
        return false;
    }
    
    public boolean deleteResourceUserPermission(UserIdentity uid)
    {
        if (!tryReconnect()) {
            return false;
        }

        // A reference with no object type asks list_privileges for the principal's privileges on
        // every object.
        HiveObjectRef hiveObjectRef = new HiveObjectRef();
        hiveObjectRef.setObjectType(null);
        PrincipalType type = PrincipalType.USER;
        if (!uid.getType().equals(IdentityType.USER)) {
            type = PrincipalType.GROUP;
        }
        
        try {
            List<HiveObjectPrivilege> hiveObjectPrivileges = metaStoreClient.list_privileges(uid.getName(), type,
                hiveObjectRef);
            
            // All privileges of the principal are revoked in one bag; the metastore does not revoke
            // table privileges with the database privilege.
            List<String> dbNameList = new ArrayList<String>();
            for(HiveObjectPrivilege objPriv : hiveObjectPrivileges){
                if(objPriv.getHiveObject().getObjectType() == HiveObjectType.DATABASE){
                    dbNameList.add(objPriv.getHiveObject().getDbName());
                }
            }
            List<HiveObjectPrivilege> newHiveObjectPrivileges = new ArrayList<HiveObjectPrivilege>(); 
            // Every listed privilege is copied into the new list, whatever its object type.
            for(HiveObjectPrivilege objPriv : hiveObjectPrivileges){
                if(objPriv.getHiveObject().getObjectType() == HiveObjectType.DATABASE){
                    newHiveObjectPrivileges.add(objPriv);
                }else if(objPriv.getHiveObject().getObjectType() == HiveObjectType.TABLE){
                    String dbName = objPriv.getHiveObject().getDbName();
                    newHiveObjectPrivileges.add(objPriv);
                }else{
                    newHiveObjectPrivileges.add(objPriv);
                }
            }
            
            // A principal with no privileges counts as already cleaned up.
            if (newHiveObjectPrivileges.isEmpty()) {
                return true;
            }

            // All privileges of the principal are revoked in one call, without the grant-option
            // flag, so the grants themselves are removed.
            PrivilegeBag privBag = new PrivilegeBag();

            for (HiveObjectPrivilege hiveObjectPrivilege : newHiveObjectPrivileges) {
                privBag.addToPrivileges(hiveObjectPrivilege);
            }
            return metaStoreClient.revoke_privileges(privBag, false);
        } catch (MetaException e) {
            LOG.error("Failed to delete privileges.", e);
        } catch (TException e) {
            LOG.error("Failed to connect to thrift server.", e);
        }
        return false;
    }

    /**
     * 描述: 根据完整资源名全称和资源类型，获取其由dot号分隔的各级资源名数组<br/> 
     *
     * @param fullResName : 完整资源名
     * @param resTyp : 资源类型; database\table\view\column
     * @return 各级资源名数组; 名称与类型不符或类型未知时为null
     */
    public static final String[] getSplitNames(String fullResName, String resTyp)
    {
        // A null or blank name returns null before any splitting.
        if (null == fullResName || "".equals(fullResName.trim()))
        {
            LOG.error("Sub full resource name cannot be empty.");
            return null;
        }
        List<String> resNameList = new ArrayList<String>();

        String tmpFullName = fullResName;

        int idx = -1;
        // Splits on every dot and keeps empty parts: "db.tbl.col" gives [db, tbl, col], "db..t"
        // gives [db, "", t], and "db.t." gives [db, t, ""].
        while (-1 != (idx = tmpFullName.indexOf(".")))
        {
            String tmpName = tmpFullName.substring(0, idx);

            resNameList.add(tmpName);

            tmpFullName = tmpFullName.substring(idx + ".".length());
        }

        resNameList.add(tmpFullName);

        String[] resNames = new String[0];
        resNames = resNameList.toArray(resNames);

        // Expected part counts: database 1, table or view 2, column 3; any other count logs and
        // returns null.
        if ("database".equals(resTyp))
        {
            if (resNames.length != 1)
            {
                LOG.error("the database's full resource name is illegal,should be dbname ");
                return null;
            }
        }
        else if ("table".equals(resTyp) || "view".equals(resTyp))
        {
            if (resNames.length != 2)
            {
                LOG.error("the table's full resource name is illegal,should be dbname.tblname ");
                return null;
            }
        }
        else if ("column".equals(resTyp))
        {
            if (resNames.length != 3)
            {
                LOG.error("the column's full resource name is illegal,should be dbname.tblname.colname ");
                return null;
            }
        }
        else
        {
            // An unknown resource type returns null without logging.
            return null;
        }
        
        return resNames;
    }
    



}
