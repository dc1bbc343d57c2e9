/*
 * Checks a file against a checksum file in sha256sum form: one "<hex digest>  <file name>" line per
 * file ("*" before the name marks binary mode), or a bare digest.
 */
package com.huawei.bigdata.om.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public final class Sha256Util {
    private Sha256Util() {
    }

    /**
     * True when a line of sha256File holds the digest of file and, if the line names a file, that
     * name is file's name.
     */
    public static boolean check(File sha256File, File file) throws IOException {
        ValidateUtil.checkNull(sha256File, file);
        String digest;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            digest = DigestUtils.sha256Hex(in);
        }
        for (String line : FileUtils.readLines(sha256File, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+", 2);
            if (!digest.equalsIgnoreCase(parts[0])) {
                continue;
            }
            if (parts.length == 1 || file.getName().equals(parts[1].replaceFirst("^\\*", ""))) {
                return true;
            }
        }
        return false;
    }
}
