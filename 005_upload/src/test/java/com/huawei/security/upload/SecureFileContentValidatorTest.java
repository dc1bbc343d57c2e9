/*
 * Builds zip archives in memory and posts each as a multipart upload through a freshly initialised
 * SecureUploadFilter. Each upload reports either that the filter passed the request down the chain
 * or the status and body it answered with. The settings turn zip checking on with a limit of two
 * entries, so a two-entry archive passes. Three entries, or an entry whose path climbs out with
 * "..", gets 403.
 */
package com.huawei.security.upload;

import static org.junit.Assert.assertEquals;

import com.huawei.security.upload.servlet.SecureUploadFilter;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Zip uploads checked by SecureFileContentValidator through the check engine, with checkFileType=zip, as the
 * filter runs them.
 */
public class SecureFileContentValidatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry holds its own name as content, since only entry names and counts matter here.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /** Returns the status and body, or "passed" when the request went on down the chain. */
    private String upload(byte[] zip) throws Exception {
        SecureUploadFilter filter = new SecureUploadFilter();
        MockFilterConfig config = new MockFilterConfig();
        // A new folder per upload gives each filter its own settings file and temp folder. The
        // extra lines come after the defaults that Multipart.settings writes, so they override
        // them.
        config.addInitParameter("property", Multipart.settings(tmp.newFolder(), "checkFileType=zip",
            "zipBombThresholdFileCount=2"));
        filter.init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(new Multipart().file("file", "a.zip", zip).request(), response, chain);
        // MockFilterChain records the request only when the filter passes it on, so null means the
        // filter answered the request itself.
        if (chain.getRequest() != null) {
            return "passed";
        }
        return response.getStatus() + " " + response.getContentAsString();
    }

    @Test
    public void acceptsAWellFormedZip() throws Exception {
        // docs/b.txt is nested but stays inside the archive, so it passes.
        assertEquals("passed", upload(zip("a.txt", "docs/b.txt")));
    }

    @Test
    public void refusesAZipPastTheFileCountOrWithAnEntryOutsideItsFolder() throws Exception {
        assertEquals("403 The archive holds more than 2 entries.", upload(zip("a.txt", "b.txt", "c.txt")));
        assertEquals("403 The entry path ../x holds a relative step.", upload(zip("../x")));
    }
}
