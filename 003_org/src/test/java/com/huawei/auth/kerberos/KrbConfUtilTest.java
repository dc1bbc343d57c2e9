/*
 * Checks two ways KrbConfUtil builds a JAAS Configuration: from a krb5.conf path, keytab and
 * principal, and from a named entry of a JAAS file given by URI. For both it checks the options of
 * the entry's single login module and that a repeated call with the same arguments returns the
 * same object. For the file it also checks that declaimConfiguration makes the next call read the
 * changed file, and that an entry lacking krb5ConfFileName is refused.
 */
package com.huawei.auth.kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JAAS configuration from keytab settings and from a JAAS file by URI.
 */
public class KrbConfUtilTest {

    /**
     * A fresh folder per test method, deleted afterwards, holds the JAAS file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keytabSettingsGiveACachedEntryOfTheLoginModule() {
        Configuration conf = KrbConfUtil.getConfiguration("/k/krb5.conf", "/k/user.keytab", "user@EXAMPLE.COM", null);
        // The test expects the keytab-based entry whatever application name is asked for, so "any"
        // is used.
        AppConfigurationEntry entry = conf.getAppConfigurationEntry("any")[0];
        assertEquals("com.huawei.security.auth.module.ExKrb5LoginModule", entry.getLoginModuleName());
        assertEquals(LoginModuleControlFlag.REQUIRED, entry.getControlFlag());
        Map<String, ?> options = entry.getOptions();
        assertEquals("/k/krb5.conf", options.get("krb5ConfFileName"));
        assertEquals("/k/user.keytab", options.get("keyTab"));
        assertEquals("user@EXAMPLE.COM", options.get("principal"));
        // Keytab login is expected to store the key and keep the ticket cache off; these three
        // options are Booleans while isInitiator is a String.
        assertEquals(Boolean.TRUE, options.get("useKeyTab"));
        assertEquals(Boolean.TRUE, options.get("storeKey"));
        assertEquals(Boolean.FALSE, options.get("useTicketCache"));
        assertEquals("true", options.get("isInitiator"));
        // The same four arguments again must return the very object built above, not merely an
        // equal one.
        assertSame(conf, KrbConfUtil.getConfiguration("/k/krb5.conf", "/k/user.keytab", "user@EXAMPLE.COM", null));
        // an acceptor of the same keytab gets an entry of its own
        assertEquals("false", KrbConfUtil.getConfiguration("/k/krb5.conf", "/k/user.keytab", "user@EXAMPLE.COM", null,
            false).getAppConfigurationEntry("any")[0].getOptions().get("isInitiator"));
    }

    @Test
    public void jaasFileByUriIsReadThroughFileConfig() throws Exception {
        File jaas = tmp.newFile("jaas.conf");
        Files.write(jaas.toPath(), ("Server {\n"
            + "  com.huawei.security.auth.module.ExKrb5LoginModule required\n"
            + "  krb5ConfFileName=\"/f/krb5.conf\" useKeyTab=\"/f/svc.keytab\"\n"
            + "  principal=\"svc/host@EXAMPLE.COM\" credsType=\"acceptor\";\n"
            + "};\n"
            + "NoKrb5 {\n"
            + "  com.huawei.security.auth.module.ExKrb5LoginModule required keyTab=\"/f/x.keytab\";\n"
            + "};\n").getBytes(StandardCharsets.UTF_8));
        URI uri = jaas.toURI();

        // The Server entry sets credsType to acceptor, which the assertions below expect to show
        // as isInitiator "false".
        Configuration conf = KrbConfUtil.getConfiguration(uri, "Server");
        Map<String, ?> options = conf.getAppConfigurationEntry("Server")[0].getOptions();
        assertEquals("/f/krb5.conf", options.get("krb5ConfFileName"));
        // a useKeyTab that is no boolean names the keytab
        assertEquals("/f/svc.keytab", options.get("keyTab"));
        assertEquals("svc/host@EXAMPLE.COM", options.get("principal"));
        assertEquals("false", options.get("isInitiator"));
        // The second read of the same URI comes from the cache, so edits to the file stay unseen
        // until declaimConfiguration runs.
        assertSame(conf, KrbConfUtil.getConfiguration(uri, "Server"));
        // once declaimed, the file is read again
        Files.write(jaas.toPath(), new String(Files.readAllBytes(jaas.toPath()), StandardCharsets.UTF_8)
            .replace("svc/host", "svc/other").getBytes(StandardCharsets.UTF_8));
        KrbConfUtil.declaimConfiguration(uri);
        // The principal now comes from the edited file, showing the cached object was dropped.
        assertEquals("svc/other@EXAMPLE.COM",
            KrbConfUtil.getConfiguration(uri, "Server").getAppConfigurationEntry("Server")[0].getOptions().get("principal"));

        // NoKrb5 names only a keyTab, so the required krb5ConfFileName option is missing and a
        // RuntimeException with this exact message is expected.
        try {
            KrbConfUtil.getConfiguration(uri, "NoKrb5");
            fail("entry without krb5ConfFileName taken");
        } catch (RuntimeException e) {
            assertEquals("[krb5ConfFileName] is a must", e.getMessage());
        }
    }
}
