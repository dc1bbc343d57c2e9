/*
 * Tests lookups that EnvUtil, VersionFileReader, MonitorMetricUtil and Configuration make against
 * the environment and the file system. Class setup gives EnvUtil a copy of the real environment in
 * which CONTROLLER_HOME and OM_TOMCAT_HOME point at temporary folders and BIGDATA_HOME and
 * BIGDATA_DATA_HOME at fixed paths. Teardown hands the real environment back. The tests write the
 * VERSION and locale files that the lookups read into those temporary homes. Configuration is
 * loaded fresh in an isolated class loader, because a failure while reading its property files
 * surfaces as ExceptionInInitializerError.
 */
package com.huawei.bigdata.om.controller.api.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.bigdata.om.controller.api.common.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Paths from the environment, controller.properties from the classpath, the VERSION file and the metric
 * names of the locale files.
 */
public class EnvironmentTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * Shared by the VERSION test and the class setup.
     */
    private static File controllerHome;

    /**
     * Root for the webapp locale files read by the metric test.
     */
    private static File tomcatHome;

    @BeforeClass
    public static void environment() throws IOException {
        controllerHome = FOLDER.newFolder("controller");
        tomcatHome = FOLDER.newFolder("tomcat");
        // System.getenv is unmodifiable, so a copy is edited; keeping the other variables avoids
        // breaking lookups this class does not override.
        Map<String, String> env = new HashMap<String, String>(System.getenv());
        env.put("CONTROLLER_HOME", controllerHome.getPath());
        env.put("OM_TOMCAT_HOME", tomcatHome.getPath());
        env.put("BIGDATA_HOME", "/opt/bigdata");
        env.put("BIGDATA_DATA_HOME", "/srv/bigdata");
        // EnvUtil lookups made by the tests in this class resolve against this map.
        EnvUtil.setOMMENV(env);
    }

    @AfterClass
    public static void restore() {
        // The real environment is restored so that later test classes do not see the temporary
        // homes.
        EnvUtil.setOMMENV(System.getenv());
    }

    @Test
    public void pathsComeFromTheEnvironment() {
        assertEquals("/opt/bigdata", EnvUtil.getBigdataHome());
        assertEquals("/opt/bigdata/Stack_8.1.0", EnvUtil.getComponentBasePath("Stack 8.1.0.2"));
        // Both data paths are built on BIGDATA_DATA_HOME and end in a slash.
        assertEquals("/srv/bigdata/Manager/patch/temp/", EnvUtil.getPatchDataRootPath());
        assertEquals("/srv/bigdata/Manager/", EnvUtil.getOmTmpDataRootPathForDownload());
        // A variable that is not set yields null rather than an empty string or an exception.
        assertNull(EnvUtil.getEnvValue("NO_SUCH_VARIABLE_SET"));
    }

    @Test
    public void versionFileIsRead() throws IOException {
        // Only the first line is used, with its surrounding spaces trimmed; the "build 7" line is
        // ignored.
        FileUtils.write(new File(controllerHome, "etc/om/VERSION"), " 8.1.0.2 \nbuild 7\n", StandardCharsets.UTF_8);
        assertEquals("8.1.0.2", VersionFileReader.getManagerVersion());
        // A missing file yields null instead of throwing.
        assertNull(VersionFileReader.getVersion(new File(controllerHome, "missing").getPath()));
    }

    @Test
    public void metricDisplayNameComesFromItsLocaleFile() throws IOException {
        // This is the locale folder under OM_TOMCAT_HOME's web application classes that the metric
        // lookup reads.
        File locale = new File(tomcatHome, "webapps/web/WEB-INF/classes/locale");
        // Keys are "metric." followed by the metric name; display names and descriptions sit in
        // separate files.
        FileUtils.write(new File(locale, "messages_metric.properties"), "metric.node_cpu_util=CPU Usage\n",
            StandardCharsets.UTF_8);
        FileUtils.write(new File(locale, "description_metric.properties"),
            "metric.node_cpu_util=CPU usage of the host\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(locale, "messages_metric_cn.properties"),
            "metric.node_cpu_util=CPU\u4f7f\u7528\u7387\n", StandardCharsets.UTF_8);
        // "en-us" reads messages_metric, and a null language still finds the description in
        // description_metric.
        assertEquals("CPU Usage", MonitorMetricUtil.getMetricProperty("en-us", "node_cpu_util").getMetricDisplayName());
        assertEquals("CPU usage of the host",
            MonitorMetricUtil.getMetricProperty(null, "node_cpu_util").getMetricDescription());
        // "zh-cn" switches to the _cn file.
        assertEquals("CPU\u4f7f\u7528\u7387",
            MonitorMetricUtil.getMetricProperty("zh-cn", "node_cpu_util").getMetricDisplayName());
        // A metric with no key in the files yields null.
        assertNull(MonitorMetricUtil.getMetricProperty("en-us", "node_unknown"));
    }

    @Test
    public void controllerPropertiesAreReadAndBothFilesRefused() throws Exception {
        File controller = FOLDER.newFolder("controller-classpath");
        // The port has spaces around it and the flag is upper case. The expected "28443 true 7"
        // shows the value is trimmed, the boolean is read without regard to case, and the missing
        // key falls back to its default.
        FileUtils.write(new File(controller, "controller.properties"), "oms.port = 28443 \nha.enabled=TRUE\n",
            StandardCharsets.UTF_8);
        assertEquals("28443 true 7", loadConfiguration(controller));

        File both = FOLDER.newFolder("both-classpath");
        FileUtils.copyFileToDirectory(new File(controller, "controller.properties"), both);
        // With nodeagent.properties beside controller.properties, initialization refuses to pick
        // one.
        FileUtils.write(new File(both, "nodeagent.properties"), "oms.port=1\n", StandardCharsets.UTF_8);
        try {
            loadConfiguration(both);
            fail("both property files were taken");
        } catch (ExceptionInInitializerError e) {
            // The cause carries the refusal, so its message prefix is what is asserted.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Both property files"));
        }
    }

    /**
     * Loads Configuration anew in a class loader over its classes, its libraries and the folder as the
     * context class loader, and shows its "oms.port", "ha.enabled" and "no.such.key" (default 7).
     */
    private static String loadConfiguration(File classpathFolder) throws Exception {
        // The folder comes first, followed by the code locations of Configuration, commons-logging
        // and commons-io, which are the classes needed to load Configuration.
        URL[] urls = {classpathFolder.toURI().toURL(), location(Configuration.class), location(LogFactory.class),
            location(IOUtils.class)};
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // With a null parent only bootstrap classes are shared, so Configuration and its static
        // state load fresh instead of reusing the copy already loaded by the test.
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            // The property files are found through the context class loader, so it must point at
            // the new loader during loading.
            Thread.currentThread().setContextClassLoader(loader);
            // Passing true runs static initialization here, where a failure is thrown as
            // ExceptionInInitializerError.
            Class<?> type = Class.forName(Configuration.class.getName(), true, loader);
            Object conf = type.getConstructor().newInstance();
            // Reflection is needed because the class from the new loader is a different type from
            // the imported Configuration, so a cast would fail.
            return type.getMethod("getString", String.class).invoke(conf, "oms.port") + " "
                + type.getMethod("getBoolean", String.class, boolean.class).invoke(conf, "ha.enabled", false) + " "
                + type.getMethod("getInt", String.class, int.class).invoke(conf, "no.such.key", 7);
        } finally {
            // The previous loader is restored even on failure, so later tests do not resolve
            // resources through a closed loader.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Gives the jar or class folder the type was loaded from.
     */
    private static URL location(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
