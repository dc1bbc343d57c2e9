/*
 * Builds a JAAS login configuration that holds one Kerberos entry whose options come from the
 * constructor arguments. The shorter constructors only fill in defaults and chain to the full one.
 * The full constructor stores every argument and then calls init to build the entry once; nothing
 * changes it afterwards. getAppConfigurationEntry hands back that same single entry whatever
 * application name is asked for.
 */
package com.huawei.auth.kerberos;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * Extend Configuration
 *
 */
public class ExConfiguration extends Configuration {

    private static final String LOGIN_MODULE_NAME = "com.huawei.security.auth.module.ExKrb5LoginModule";

    private String krb5Conf;

    private String keyTab;

    private String principal;

    private String servicePrincipal;

    private boolean useTicketCache;

    private boolean useKeyTab;

    private boolean storeKey;

    private AppConfigurationEntry.LoginModuleControlFlag controlFlag;

    private boolean debug;

    private boolean isInitiator;

    private LinkedList<AppConfigurationEntry> appConf;

    public ExConfiguration(String krb5Conf, String keyTab, String principal, String servicePrincipal) {
        // Defaults isInitiator to false here, while the nine-argument constructor below defaults
        // it to true.
        this(krb5Conf, keyTab, principal, servicePrincipal, false);
    }

    public ExConfiguration(String krb5Conf, String keyTab, String principal, String servicePrincipal,
                           boolean isInitiator) {
        // Defaults are no ticket cache, keytab login, key stored, the REQUIRED flag and debug off.
        this(krb5Conf, keyTab, principal, servicePrincipal, false, true, true,
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, false, isInitiator);
    }

    public ExConfiguration(String krb5Conf, String keyTab, String principal, String servicePrincipal,
                           boolean useTicketCache,
                           boolean useKeyTab, boolean storeKey, AppConfigurationEntry.LoginModuleControlFlag controlFlag,
                           boolean debug) {
        this(krb5Conf, keyTab, principal, servicePrincipal, useTicketCache, useKeyTab, storeKey, controlFlag, debug,
                    true);
    }

    public ExConfiguration(String krb5Conf, String keyTab, String principal, String servicePrincipal,
                           boolean useTicketCache,
                           boolean useKeyTab, boolean storeKey, AppConfigurationEntry.LoginModuleControlFlag controlFlag,
                           boolean debug, boolean isInitiator) {
        this.krb5Conf = krb5Conf;
        this.keyTab = keyTab;
        this.principal = principal;
        this.servicePrincipal = servicePrincipal;
        this.useTicketCache = useTicketCache;
        this.useKeyTab = useKeyTab;
        this.storeKey = storeKey;
        this.controlFlag = controlFlag;
        this.debug = debug;
        this.isInitiator = isInitiator;
        // init reads the fields, so it must run after all of them are assigned.
        init();
    }

    private void init() {
        appConf = new LinkedList<AppConfigurationEntry>();
        Map<String, Object> options = new HashMap<String, Object>();
        // 此处配置为对应类的完全限定名
        options.put("loginModuleName", LOGIN_MODULE_NAME);
        options.put("useKeyTab", useKeyTab);
        options.put("keyTab", keyTab);
        options.put("krb5ConfFileName", krb5Conf);
        options.put("principal", principal);
        options.put("servicePrincipal", servicePrincipal);
        options.put("controlFlag", controlFlag);
        options.put("useTicketCache", useTicketCache);
        options.put("storeKey", storeKey);
        options.put("debug", debug);
        // isInitiator goes in as the string "true" or "false", while useKeyTab, useTicketCache,
        // storeKey and debug are put in as boxed Booleans.
        options.put("isInitiator", String.valueOf(isInitiator));
        AppConfigurationEntry conf =
                    new AppConfigurationEntry(LOGIN_MODULE_NAME, controlFlag, options);
        // The list only ever holds this one entry.
        appConf.push(conf);
    }

    /**
     * @see javax.security.auth.login.Configuration#getAppConfigurationEntry(java.lang.String)
     */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // The name argument is ignored. The one-element array fits the single entry, so toArray
        // fills it rather than allocating a new one.
        return appConf.toArray(new AppConfigurationEntry[1]);
    }
}
