/*
 * Creates JAAS Kerberos configurations and caches them in one shared concurrent map. The
 * URI-and-context lookup loads a file-based configuration class by reflection, reads the options
 * of its first entry and passes them to the keytab-based lookup. That lookup builds an
 * ExConfiguration by reflection, so the result ends up cached under both the "uri/context" key and
 * the keytab key. Each lookup checks the cache first and does the permission check and
 * construction only on a miss. putIfAbsent makes concurrent callers share the first stored
 * instance.
 */
package com.huawei.auth.kerberos;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.AuthPermission;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class KrbConfUtil {
    /**
     * Keys take two forms, "uri/context" and
     * "krb5Conf|keyTab|principal|servicePrincipal|isInitiator", and a null value is never stored.
     */
    private static ConcurrentHashMap<String, Configuration> cfgMap =
                new ConcurrentHashMap<String, Configuration>();

    /**
     * Removes every configuration cached under "uri/context" for this URI, whatever the context.
     */
    public static void declaimConfiguration(URI jaasCfgURI) {
        if (null != jaasCfgURI) {
            String prefix = jaasCfgURI.toString() + "/";
            // Removing through the key-set view also removes the mapped configurations from the
            // map.
            cfgMap.keySet().removeIf(cachedKey -> cachedKey.startsWith(prefix));
        }
    }

    public final static Configuration getConfiguration(URI jaasCfgURI, String context) {
        // Returns null for a null or empty URI or a null context, without touching the cache.
        if (null != jaasCfgURI && 0 != jaasCfgURI.toString().length() && null != context) {
            // Example: URI "file:/etc/jaas.conf" with context "Client" gives the key
            // "file:/etc/jaas.conf/Client".
            String key = jaasCfgURI.toString() + "/" + context;
            Configuration configuration = cfgMap.get(key);
            if (null != configuration) {
                return configuration;
            }

            // The permission check runs only on a cache miss, so a cached configuration is
            // returned even to callers that lack getLoginConfiguration.
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPermission(
                            new AuthPermission("getLoginConfiguration"));
            }

            String finalClass = "com.huawei.auth.kerberos.FileConfig";

            try {

                Class<?> cfgCls = Class.forName(finalClass, true,
                            Thread.currentThread().getContextClassLoader());

                Constructor<?> constructor =
                            cfgCls.getConstructor(new Class[] {URI.class, String.class});
                // The loaded class must have a public (URI, String) constructor, which receives
                // the URI and the context.
                configuration = (Configuration) constructor.newInstance(jaasCfgURI, context);
                // The file-based result serves only as a source of options; what gets cached is
                // the keytab-based configuration it is converted to.
                configuration = toExConfiguration(configuration);
            } catch (Exception e) {
                // Any failure here, including the RuntimeExceptions thrown by toExConfiguration,
                // is rethrown as a RuntimeException that carries only the message; the cause is
                // not attached.
                throw new RuntimeException(e.getMessage());
            }

            if (null == configuration) {
                return null;
            }
            // If another thread stored a configuration under this key first, the stored one is
            // returned and this one is dropped.
            return (cfgMap.putIfAbsent(key, configuration) == null) ? configuration : cfgMap.get(key);
        }
        return null;
    }

    /**
     * @param krb5Conf
     *            krb5conf-file
     * @param keyTab
     *            keyTab-file
     * @param principal
     *            Kerberos client principal
     * @param servicePrincipal
     *            service principal
     * @return Configuration
     */
    public static Configuration getConfiguration(String krb5Conf, String keyTab, String principal,
                                                 String servicePrincipal) {
        return getConfiguration(krb5Conf, keyTab, principal, servicePrincipal, true);
    }

    /**
     * @param krb5Conf
     *            krb5conf-file
     * @param keyTab
     *            keyTab-file
     * @param principal
     *            Kerberos client principal
     * @param servicePrincipal
     *            service principal
     * @param isInitiator
     *            is-initiator
     * @return Configuration
     */
    public final static Configuration getConfiguration(final String krb5Conf, final String keyTab,
                                                       final String principal, final String servicePrincipal,
                                                       final boolean isInitiator) {
        // servicePrincipal may be null. It and isInitiator are part of the cache key, so calls
        // differing in either get their own cached result.
        if (null != krb5Conf && null != keyTab && null != principal) {
            // Example key: "/etc/krb5.conf|/etc/user.keytab|user@REALM|null|true".
            String key = krb5Conf + "|" + keyTab + "|" + principal + "|" + servicePrincipal + "|" + isInitiator;
            Configuration conf = cfgMap.get(key);
            if (null != conf) {
                return conf;
            }

            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkPermission(
                            new AuthPermission("getLoginConfiguration"));
            }

            final String finalClass = "com.huawei.auth.kerberos.ExConfiguration";

            try {
                // Construction runs inside doPrivileged, so class loading and reflection are
                // checked against this class's own permissions rather than the callers'.
                conf = AccessController.doPrivileged(new PrivilegedExceptionAction<Configuration>() {
                    public Configuration run() throws ClassNotFoundException,
                                InstantiationException,
                                IllegalAccessException {
                        Configuration configuration;
                        Class<?> cfgCls = Class.forName(finalClass, true,
                                    Thread.currentThread().getContextClassLoader());


                        try {
                            // Needs ExConfiguration's (String, String, String, String, boolean)
                            // constructor; the isInitiator argument is unboxed by newInstance.
                            Constructor<?> constructor =
                                        cfgCls.getConstructor(new Class[] {String.class, String.class, String.class,
                                            String.class, boolean.class});
                            configuration =
                                        (Configuration) constructor.newInstance(krb5Conf, keyTab, principal,
                                                    servicePrincipal, isInitiator);
                            return configuration;
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        // Reached only when that constructor is missing or throws. The stack trace
                        // is printed and null comes back, so the caller returns null and caches
                        // nothing.
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                // Checked exceptions from run (class not found, instantiation, access) arrive here
                // and are rethrown with the original exception as the cause.
                throw new RuntimeException(e.getCause());
            }
            if (null == conf) {
                return null;
            }
            return (cfgMap.putIfAbsent(key, conf) == null) ? conf : cfgMap.get(key);
        }
        // Returned when krb5Conf, keyTab or principal is null; servicePrincipal alone may be null.
        return null;
    }

    /**
     * @param configuration
     *            configuration
     * @return Configuration
     */
    private static Configuration toExConfiguration(Configuration configuration) {
        // Only the first entry is read, and it is fetched with an empty application name.
        if (null != configuration && null != configuration.getAppConfigurationEntry("")) {
            AppConfigurationEntry entry = configuration.getAppConfigurationEntry("")[0];
            Map<String, ?> options = entry.getOptions();

            String krb5Conf = (String) options.get("krb5ConfFileName");
            if (null == krb5Conf) {
                // krb5ConfFileName is required. keyTab and principal may still be null, in which
                // case getConfiguration returns null.
                throw new RuntimeException("[krb5ConfFileName] is a must");
            }
            String keyTab = (String) options.get("keyTab");
            String clientPrinc = (String) options.get("principal");
            String servicePrinc = (String) options.get("servicePrincipal");
            // Every option read here is cast to String. Example: useKeyTab "/etc/app.keytab" with
            // no keyTab option makes that path the keytab, while "true" or "false" leaves keyTab
            // as it was read.
            String useKeyTab = (String) options.get("useKeyTab");
            // a non-boolean useKeyTab value is taken as the keytab path
            if (null != useKeyTab) {
                if (!useKeyTab.equalsIgnoreCase("true") && !useKeyTab.equalsIgnoreCase("false")) {
                    if (null == keyTab) {
                        keyTab = useKeyTab;
                    }
                }
            }
            String type = (String) options.get("credsType");
            boolean isInitiator = true;
            // Example: a missing credsType or the value "initiator" keeps true, and any other
            // value such as "acceptor" gives false.
            if (null != type) {
                if (!type.equals("initiator")) {
                    isInitiator = false;
                }
            }
            // This also caches the result under the keytab-form key, so later calls with the same
            // values reuse this instance.
            return getConfiguration(krb5Conf, keyTab, clientPrinc, servicePrinc, isInitiator);
        }
        // Also reached when the configuration is null or reports no entries.
        throw new RuntimeException("Configuration Error : null");
    }
}
