/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): what the host hands a plug-in
 * to read the cluster's configuration, keytabs and configuration files.
 */
package com.huawei.bigdata.om.author.plugin.extern.util;

public interface IAuthomPluginUtil {

    /** The value of key in the component's role's configuration file, or null. */
    String getComponentConfiguration(String component, String role, String file, String key);

    /** Writes the user's keytab to keytabPath; 0 means ok. */
    int getUserKeytab(String user, String keytabPath);

    /** Writes the component's role's configuration file to destPath; 0 means ok. */
    int getConfigFile(String component, String role, String file, String destPath);
}
