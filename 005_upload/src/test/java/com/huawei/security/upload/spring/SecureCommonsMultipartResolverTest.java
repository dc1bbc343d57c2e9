/*
 * These tests give each run a fresh temporary folder and a settings path built for it. Because
 * ConfigurationCache holds static state shared by every test, setUp resets it and points it at
 * that path before each test. Each test builds a request with a form field and one file part,
 * passes it through both resolvers in a fixed order, and checks the file text, the parameters, the
 * temporary file after cleanup, a refused name, and the case where SecureUploadFilter has already
 * read the body.
 */
package com.huawei.security.upload.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.security.upload.Multipart;
import com.huawei.security.upload.servlet.SecureUploadFilter;
import com.huawei.security.upload.util.ConfigurationCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * Both resolvers as a DispatcherServlet drives its multipartResolver (isMultipart, resolveMultipart,
 * cleanupMultipart), on their own and behind SecureUploadFilter.
 */
public class SecureCommonsMultipartResolverTest {

    /**
     * The rule creates and deletes this folder around each test, so nothing left by one test
     * reaches the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is the folder the settings are built for; the first test expects it to be empty after
     * each cleanup.
     */
    private File temp;

    /**
     * The same settings path is given both to ConfigurationCache and, as the "property" init
     * parameter, to the filter.
     */
    private String settings;

    @Before
    public void setUp() throws Exception {
        temp = tmp.newFolder();
        settings = Multipart.settings(temp);
        // as on its own in an application: no filter has loaded settings, the resolver loads this file
        ConfigurationCache.setConfiguration(null);
        ConfigurationCache.setPropertyFile(settings);
    }

    /**
     * The request has the field note=v and a part named "file" holding the five bytes of "hello"
     * under the given name; a.txt resolves and a.exe is refused.
     */
    private static MockHttpServletRequest upload(String fileName) {
        return new Multipart().field("note", "v").file("file", fileName, "hello".getBytes(StandardCharsets.UTF_8))
            .request();
    }

    /** spring.SecureCommonsMultipartResolver, then spring.v4.SecureCommonsMultipartResolver. */
    private static CommonsMultipartResolver[] resolvers() {
        // The order matters: the expected list in unwrapsTheRequestTheFilterParsed lists the
        // spring result first and the v4 result second.
        return new CommonsMultipartResolver[] {new SecureCommonsMultipartResolver(), newV4()};
    }

    private static CommonsMultipartResolver newV4() {
        return new com.huawei.security.upload.spring.v4.SecureCommonsMultipartResolver();
    }

    /**
     * Spring's getFile gives null when no part is named "file", so a missing part fails the test
     * here with a NullPointerException.
     */
    private static String fileText(MultipartHttpServletRequest request) throws Exception {
        return new String(request.getFile("file").getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void resolvesFilesAndParameters() throws Exception {
        // Both resolvers share one folder, so the empty check after the first pass also guarantees
        // a clean start for the second.
        for (CommonsMultipartResolver resolver : resolvers()) {
            MockHttpServletRequest request = upload("a.txt");
            assertTrue(resolver.isMultipart(request));
            MultipartHttpServletRequest multipart = resolver.resolveMultipart(request);
            assertEquals("hello", fileText(multipart));
            assertEquals("v", multipart.getParameter("note"));
            resolver.cleanupMultipart(multipart);
            // the file kept on disk is deleted
            assertEquals(0, temp.list().length);
        }
    }

    @Test
    public void refusedFileRaisesMultipartException() {
        try {
            newV4().resolveMultipart(upload("a.exe"));
            fail("resolved");
        } catch (MultipartException e) {
            // The refusal comes wrapped: the MultipartException's cause carries the message about
            // the file name.
            assertEquals("Verify the filename error.", e.getCause().getMessage());
        }
    }

    @Test
    public void unwrapsTheRequestTheFilterParsed() throws Exception {
        SecureUploadFilter filter = new SecureUploadFilter();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("property", settings);
        // The filter reads the same settings path through its init parameter, so the filter and
        // the resolvers agree on what they accept.
        filter.init(config);
        List<String> seen = new ArrayList<>();
        for (CommonsMultipartResolver resolver : resolvers()) {
            MockHttpServletRequest request = upload("a.txt");
            // The query note=q adds a value to the form's note=v, which makes the order of the
            // merged parameter values visible in the result.
            request.setQueryString("note=q");
            request.addParameter("note", "q");
            filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain(new HttpServlet() {
                @Override
                protected void service(HttpServletRequest req, HttpServletResponse resp) {
                    // the body is already read: the files can only come from the filter's request
                    MultipartHttpServletRequest multipart = resolver.resolveMultipart(req);
                    try {
                        // Each entry has the form "file text [note values]", for example "hello
                        // [q, v]".
                        seen.add(fileText(multipart) + " " + Arrays.toString(multipart.getParameterValues("note")));
                    } catch (Exception e) {
                        // Any checked exception is wrapped so that it escapes service and fails
                        // the test through doFilter.
                        throw new IllegalStateException(e);
                    }
                }
            }));
        }
        // spring.v4 also passes the form fields on as multipart parameters, which Spring puts before the wrapped
        // request's values (query first, then the form); spring passes none and leaves them to the wrapped request
        assertEquals(Arrays.asList("hello [q, v]", "hello [v, q, v]"), seen);
    }
}
