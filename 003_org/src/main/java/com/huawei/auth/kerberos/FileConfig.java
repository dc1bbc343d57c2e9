package com.huawei.auth.kerberos;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.URIParameter;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * The entries of one context of a JAAS login configuration file, read from a URI.
 * Loaded by name from KrbConfUtil.getConfiguration(URI, String).
 */
public class FileConfig extends Configuration {

    private AppConfigurationEntry[] entries;

    /**
     * @param jaasCfgURI
     *            the JAAS file, in the JDK's JavaLoginConfig syntax
     * @param context
     *            the name of the entry to read
     * @throws NoSuchAlgorithmException
     *             if the file can not be read or parsed
     */
    public FileConfig(URI jaasCfgURI, String context) throws NoSuchAlgorithmException {
        Configuration file = Configuration.getInstance("JavaLoginConfig", new URIParameter(jaasCfgURI));
        entries = file.getAppConfigurationEntry(context);
    }

    /**
     * The name is ignored: this configuration holds the one context it was made for, or null when the
     * file has no such context.
     */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return entries;
    }
}
