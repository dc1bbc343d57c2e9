/*
 * Stand-in for the manager's authorisation service (no registry serves it): the utility it hands a plug-in,
 * answering from one properties file. A configuration is looked up by its key alone, whatever the component,
 * role and file; a configuration file is copied from the properties file's folder, and a user's keytab from the
 * file that the key "keytab.USER" names.
 */
package com.huawei.bigdata.om.author.plugin.extern.host;

import com.huawei.bigdata.om.author.plugin.extern.util.IAuthomPluginUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class PropertiesPluginUtil implements IAuthomPluginUtil {
    private final Properties properties;

    private final File folder;

    public PropertiesPluginUtil(Properties properties, File folder) {
        this.properties = properties;
        this.folder = folder;
    }

    public static PropertiesPluginUtil load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        }
        return new PropertiesPluginUtil(properties, file.getAbsoluteFile().getParentFile());
    }

    @Override
    public String getComponentConfiguration(String component, String role, String file, String key) {
        return properties.getProperty(key);
    }

    @Override
    public int getUserKeytab(String user, String keytabPath) {
        String source = properties.getProperty("keytab." + user);
        return null == source ? 1 : copy(new File(source), keytabPath);
    }

    @Override
    public int getConfigFile(String component, String role, String file, String destPath) {
        return copy(new File(folder, file), destPath);
    }

    private static int copy(File source, String destPath) {
        try {
            Files.copy(source.toPath(), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
