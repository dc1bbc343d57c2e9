package com.huawei.security.upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test helper: a multipart/form-data body, and a settings file for SecurityConfiguration.
 */
public final class Multipart {

    public static final String CONTENT_TYPE = "multipart/form-data; boundary=test-boundary";

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public Multipart field(String name, String value) {
        return part("name=\"" + name + "\"", value.getBytes(StandardCharsets.UTF_8));
    }

    public Multipart file(String name, String fileName, byte[] content) {
        return part("name=\"" + name + "\"; filename=\"" + fileName + "\"", content);
    }

    private Multipart part(String disposition, byte[] content) {
        write("--test-boundary\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n");
        body.write(content, 0, content.length);
        write("\r\n");
        return this;
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    public byte[] bytes() {
        write("--test-boundary--\r\n");
        return body.toByteArray();
    }

    /** A POST of this body as a host would hand it to a filter or resolver. */
    public MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType(CONTENT_TYPE);
        request.setContent(bytes());
        return request;
    }

    /**
     * Writes settings into the folder, with the folder as temp folder; later lines replace earlier keys.
     * @return the settings file's path
     */
    public static String settings(File folder, String... lines) throws IOException {
        List<String> all = new ArrayList<>(Arrays.asList("permitFileSuffix=.txt,.zip", "totalSizeMax=100000",
            "fileSizeMax=1000", "charset=UTF-8", "maxKeepInMemory=1", "cleanKeeptime=7200000",
            "tempFolder=" + folder.getPath()));
        all.addAll(Arrays.asList(lines));
        File file = new File(folder.getParentFile(), folder.getName() + ".properties");
        Files.write(file.toPath(), all, StandardCharsets.UTF_8);
        return file.getPath();
    }
}
