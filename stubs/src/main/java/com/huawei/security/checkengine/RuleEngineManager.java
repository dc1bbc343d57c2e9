/*
 * Stand-in for the file-content check engine (com.huawei.security.checkengine.RuleEngineManager), which no
 * registry serves. It reads zip, tar and tar.gz archives entry by entry through commons-compress and refuses one
 * past the zip-bomb thresholds (entry count, unpacked bytes) or with an entry whose path is too long or too deep,
 * steps out with "." or "..", or has a file or folder name that is too long or does not match its pattern. Xml
 * must parse with the JDK's SAX parser with no DOCTYPE. The rules are the defaults below, each replaced by the
 * same key in the properties handed in (the keys the upload library's settings pass on).
 */
package com.huawei.security.checkengine;

import com.huawei.security.checkengine.bean.CheckResult;
import com.huawei.security.checkengine.exception.RuleLoadingException;
import com.huawei.security.checkengine.util.CheckTypeEnum;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class RuleEngineManager {

    private static final String FILE_COUNT = "zipBombThresholdFileCount";

    private static final String TOTAL_SIZE = "zipBombThresholdTotalSize";

    private static final String FILENAME_MAX_LEN = "zippedFilenameMaxLen";

    private static final String PATH_MAX_LEN = "zippedPathMaxLen";

    private static final String PATH_MAX_DEPTH = "zippedPathMaxDepth";

    private static final String VALID_FILENAME = "zippedValidFileName";

    private static final String VALID_FOLDER_NAME = "zippedValidFolderName";

    /** No slash, backslash, colon, wildcard, quote, angle bracket, pipe or control character. */
    private static final String VALID_NAME = "[^/\\\\:*?\"<>|\\p{Cntrl}]+";

    private static final Properties DEFAULT_RULES = new Properties();

    static {
        DEFAULT_RULES.setProperty(FILE_COUNT, "1000");
        DEFAULT_RULES.setProperty(TOTAL_SIZE, String.valueOf(1024L * 1024 * 1024));
        DEFAULT_RULES.setProperty(FILENAME_MAX_LEN, "255");
        DEFAULT_RULES.setProperty(PATH_MAX_LEN, "1024");
        DEFAULT_RULES.setProperty(PATH_MAX_DEPTH, "20");
        DEFAULT_RULES.setProperty(VALID_FILENAME, VALID_NAME);
        DEFAULT_RULES.setProperty(VALID_FOLDER_NAME, VALID_NAME);
    }

    private final int fileCountMax;

    private final long totalSizeMax;

    private final int filenameMaxLen;

    private final int pathMaxLen;

    private final int pathMaxDepth;

    private final Pattern validFileName;

    private final Pattern validFolderName;

    private RuleEngineManager(Properties rules) throws RuleLoadingException {
        try {
            fileCountMax = Integer.parseInt(rules.getProperty(FILE_COUNT));
            totalSizeMax = Long.parseLong(rules.getProperty(TOTAL_SIZE));
            filenameMaxLen = Integer.parseInt(rules.getProperty(FILENAME_MAX_LEN));
            pathMaxLen = Integer.parseInt(rules.getProperty(PATH_MAX_LEN));
            pathMaxDepth = Integer.parseInt(rules.getProperty(PATH_MAX_DEPTH));
            validFileName = Pattern.compile(rules.getProperty(VALID_FILENAME));
            validFolderName = Pattern.compile(rules.getProperty(VALID_FOLDER_NAME));
        } catch (NumberFormatException | PatternSyntaxException e) {
            throw new RuleLoadingException("Failed to load the check rules: " + e.getMessage(), e);
        }
    }

    /**
     * Checks the content as each of the types in turn and returns the first failure, or a passed result.
     * @param input the content; read once, so one type a call is what a caller can use
     * @param closeInput whether to close the input when done (the upload library closes it itself)
     * @param overrideProperties rules that replace the defaults, or null
     * @throws RuleLoadingException a rule does not parse, or there are no rules for a type
     */
    public static CheckResult fileContentCheck(InputStream input, CheckTypeEnum[] checkTypes, boolean closeInput,
        Properties overrideProperties) throws RuleLoadingException {
        Properties rules = new Properties();
        rules.putAll(DEFAULT_RULES);
        if (overrideProperties != null) {
            rules.putAll(overrideProperties);
        }
        RuleEngineManager engine = new RuleEngineManager(rules);
        // The parsers close what they read; the shield keeps the caller's stream open.
        InputStream shielded = new FilterInputStream(input) {
            @Override
            public void close() {
            }
        };
        try {
            for (CheckTypeEnum checkType : checkTypes) {
                String error = engine.check(checkType, shielded);
                if (error != null) {
                    return new CheckResult(false, error);
                }
            }
            return new CheckResult(true, null);
        } finally {
            if (closeInput) {
                try {
                    input.close();
                } catch (IOException e) {
                    // nothing more to do with it
                }
            }
        }
    }

    private String check(CheckTypeEnum checkType, InputStream input) throws RuleLoadingException {
        if (checkType == null) {
            throw new RuleLoadingException("There are no check rules for this file type.");
        }
        try {
            switch (checkType) {
                case XML:
                    return checkXml(input);
                case ZIP:
                    return checkArchive(new ZipArchiveInputStream(input));
                case TAR:
                    return checkArchive(new TarArchiveInputStream(input));
                default:
                    return checkArchive(new TarArchiveInputStream(new GzipCompressorInputStream(input)));
            }
        } catch (IOException e) {
            return "The " + checkType.name().toLowerCase(Locale.ENGLISH) + " content can't be read: " + e.getMessage();
        }
    }

    private static String checkXml(InputStream input) throws IOException, RuleLoadingException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // No DOCTYPE, so no external or expanding entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(input, new DefaultHandler());
            return null;
        } catch (ParserConfigurationException e) {
            throw new RuleLoadingException("Failed to load the xml rules: " + e.getMessage(), e);
        } catch (SAXException e) {
            return "The xml content is refused: " + e.getMessage();
        }
    }

    private String checkArchive(ArchiveInputStream<?> archive) throws IOException {
        try (ArchiveInputStream<?> entries = archive) {
            int count = 0;
            long total = 0;
            byte[] buffer = new byte[8192];
            ArchiveEntry entry;
            while ((entry = entries.getNextEntry()) != null) {
                if (++count > fileCountMax) {
                    return "The archive holds more than " + fileCountMax + " entries.";
                }
                String error = checkEntryName(entry.getName(), entry.isDirectory());
                if (error != null) {
                    return error;
                }
                // The bytes really unpacked count, not the sizes the headers claim.
                int read;
                while ((read = entries.read(buffer)) != -1) {
                    total += read;
                    if (total > totalSizeMax) {
                        return "The archive unpacks to more than " + totalSizeMax + " bytes.";
                    }
                }
            }
            return null;
        }
    }

    private String checkEntryName(String name, boolean directory) {
        if (name.length() > pathMaxLen) {
            return "The entry path " + name + " is longer than " + pathMaxLen + " characters.";
        }
        String path = directory && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        String[] steps = path.split("[/\\\\]", -1);
        if (steps.length > pathMaxDepth) {
            return "The entry path " + name + " is deeper than " + pathMaxDepth + " levels.";
        }
        for (int i = 0; i < steps.length; i++) {
            boolean isFile = !directory && i == steps.length - 1;
            if (".".equals(steps[i]) || "..".equals(steps[i])) {
                return "The entry path " + name + " holds a relative step.";
            }
            if (isFile && steps[i].length() > filenameMaxLen) {
                return "The file name in entry " + name + " is longer than " + filenameMaxLen + " characters.";
            }
            if (!(isFile ? validFileName : validFolderName).matcher(steps[i]).matches()) {
                return "The entry path " + name + " holds an invalid " + (isFile ? "file" : "folder") + " name.";
            }
        }
        return null;
    }
}
