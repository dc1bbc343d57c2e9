/*
 * Loads upload settings from a properties file, read from the file system first and then from the
 * class path. The constructor validates them and the getters expose the parsed values. The
 * constructor runs a parse step for each setting once the file is loaded. Any
 * ConfigurationException from a step stops construction, so a built instance holds only values
 * that passed their checks. Archive limits and archive name patterns that appear in the file are
 * also copied into a second Properties object, which getOverrideCheckEngineProp hands out. Several
 * flags are kept as "true"/"false" strings and compared ignoring case in their getters.
 */
package com.huawei.security.upload;

import com.huawei.security.upload.exception.ConfigurationException;
import com.huawei.security.upload.util.EmptyUtils;
import com.huawei.security.upload.util.LogUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read the necessary configuration information according to the file upload
 * component.
 */
public final class SecurityConfiguration {
    /**
     * A flag check parameters after decompression
     */
    public static final String VALIDATOR_NOW = "validatorNow";

    /**
     * The maximum number of zip the total file size
     */
    public static final String TOTAL_SIZE_MAX = "totalSizeMax";

    /**
     * A single maximum value of the file size after zip
     */
    public static final String SINGLE_FILE_SIZE_MAX = "fileSizeMax";

    /**
     * File character set
     */
    public static final String UPLOAD_CHARSET = "charset";

    /**
     * Keep the maximum number of files in the memory
     */
    public static final String MAX_KEEP_IN_MEMORY = "maxKeepInMemory";

    /**
     * The maximum storage time of the clean-up file
     */
    public static final String CLEAN_MAX_TIME = "cleanKeeptime";

    /**
     * Cleanup file storage time interval
     */
    public static final String CLEAN_UP_INTERVAL_TIME = "cleanupIntervalTime";

    /**
     * Whether to start the clean-up mechanism regularly
     */
    public static final String CLEAN_UP_MACHANISM = "cleanupMechanism";

    /**
     * Permitted file extensions
     */
    public static final String PERMITE_FILE_SUFFIX = "permitFileSuffix";

    /**
     * File types to be checked
     */
    private static final String CHECKFILE_FTYPE = "checkFileType";

    /**
     * Whether files without an extension are allowed
     */
    public static final String PERMITE_NO_FILE_EXTENSION = "permitNoFileExtension";

    /**
     * Whether to allow empty file
     */
    public static final String PERMISSION_FILE_IS_NULL = "permissionFileIsNull";

    /**
     * Whether the files are processed synchronously
     */
    public static final String SYNC_PROCESS_FILE = "syncProcessFile";

    /**
     * Initial values for the single-file and total size limits; a successful constructor always
     * replaces both with positive values from parseLongParam.
     */
    private static final long SINGLE_FILE_SIZE = 10;
    private static final long TOTAL_MAX_SIZE = 100;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; parseCleanupIntervalTime rejects any configured interval
     * below this.
     */
    private static final long MIN_CLEAN_INTERVAL_TIME = 30 * 60 * 1000; // 30 min
    private static final int BUFFER_SIZE = 1024;
    private static final Logger LOG = LoggerFactory.getLogger(SecurityConfiguration.class);

    /**
     * A letter followed by 2 to 21 word characters or hyphens, so the whole value is 3 to 22
     * characters long; "UTF-8" and "GBK" match, "U8" does not.
     */
    private static final Pattern CHARSET_REG = Pattern.compile("^[a-zA-Z][\\w-]{2,21}$");
    /**
     * Only these spellings, compared ignoring case, are accepted for checkFileType; any other
     * token makes parseCheckFileTypes throw.
     */
    private final String[] supportCheckFileType = {"zip", "xml", "tar", "tar.gz", "rar"};

    // 缓存需要覆盖校验引擎的配置项
    private Properties overrideCheckEngineProp = new Properties();
    /**
     * Stays null when checkFileType is absent or empty; getCheckFileTypes turns that into an empty
     * array.
     */
    private String[] checkFileTypes;
    private long cleanMaxTime = 0;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms; this value is kept when the interval key is missing or
     * not a number.
     */
    private long cleanupIntervalTime = 2 * 60 * 60 * 1000; // 2 hours
    private String cleanupMechanism;
    private boolean everytimeLoadConfig = false;
    private String permissionFileNull;
    private boolean validatorNow = false;
    private int maxKeepInMemory = 0;
    private boolean permitNullFileExtension;

    private Properties properties = new Properties();
    private long singleFileSize = SINGLE_FILE_SIZE;
    private String syncProcessFile;
    private String tempFilePrefix = null;
    private String tempFolder = null;
    private long totalSizeMax = TOTAL_MAX_SIZE;

    /**
     * The archive limits below stay 0 and the patterns stay empty when their keys are absent; a
     * configured numeric value is always positive.
     */
    private int zipBombThresholdFileCount = 0;
    private long zipBombThresholdTotalSize = 0;
    private int zippedFilenameMaxLen = 0;
    private String zippedFileNamePattern = "";
    private String zippedFolderNamePattern = "";
    private int zippedPathMaxDepth = 0;

    private int zippedPathMaxLen = 0;

    /**
     * Replaced by the constructor argument when that argument has text, and later used in error
     * and log messages.
     */
    private String resourceFile = DEFAULT_RESOURCE_FILE;

    /**
     * Temporary folder
     */
    private static final String TEMP_FOLDER = "tempFolder";

    /**
     * Temporary file prefix
     */
    private static final String TEMPFILE_PREFIX = "tempFilePrefix";

    /**
     * A leading dot, then 1 to 10 characters from the first class, then 1 to 10 word characters or
     * hyphens. ".png" and ".tar.gz" match, while ".p" fails because at least two characters must
     * follow the dot.
     */
    private static final Pattern FILESUFFIX_REG = Pattern.compile("^\\.[\\w-\\.]{1,10}[\\w-]{1,10}$");

    /**
     * Used with matches(), so the whole trimmed prefix must be word characters or hyphens;
     * "secure_upload" passes, "a/b" fails.
     */
    private static final Pattern PREFIX_REG = Pattern.compile("[\\w-]+");

    /**
     * The system's temporary directory
     */
    public static final String TEMP_FILE = System.getProperty("java.io.tmpdir");

    /**
     * Default attribute file
     */
    public static final String DEFAULT_RESOURCE_FILE = "UploadFileConfig.properties";

    /**
     * Default temporary file prefix
     */
    public static final String DEFAULT_TEMPFILE_PREFIX = "secure_upload";

    /**
     * File monitoring and processing of the default time interval regularly clean temporary files
     */
    public static final long DEFAULT_CLEANUP_INTERVAL_TIME_VALUE = 2 * 60 * 60 * 1000;

    /**
     * The default hold time
     */
    public static final long DEFAULT_TEMP_KEEPTIME = 2 * 60 * 60 * 1000;

    /**
     * Multi-value separators in the properties file
     */
    public static final String DELIMITER = ",";

    /**
     * When the call verification parameter, you need to carry the attribute configuration
     */
    public static final String EVERYTIME_LOAD_CONFIG = "everytimeLoadConfig";

    /**
     * Zip bomb detection threshold file number.
     */
    public static final String KEY_ZIPBOMB_THRESHOLD_FILE_COUNT = "zipBombThresholdFileCount";

    /**
     * Zip炸弹检测阈值文件总大小
     */
    public static final String KEY_ZIPBOMB_THRESHOLD_TOTAL_SIZE = "zipBombThresholdTotalSize";

    /**
     * 压缩存档内的文件名最大长度
     */
    public static final String KEY_ZIPCONTENT_FILENAME_MAX_LEN = "zippedFilenameMaxLen";

    /**
     * 压缩存档内的路径最大长度
     */
    public static final String KEY_ZIPCONTENT_PATH_MAX_LEN = "zippedPathMaxLen";

    /**
     * 压缩存档内的相对路径最大深度
     */
    public static final String KEY_ZIPCONTENT_PATH_MAX_DEPTH = "zippedPathMaxDepth";

    /**
     * 压缩存档内文件路径包含文件名的正则表达式
     */
    public static final String KEY_ZIPCONTENT_VALID_FILENAME = "zippedValidFileName";

    /**
     * 压缩存档内文件路径包含文件夹名的正则表达式
     */
    public static final String KEY_ZIPCONTENT_VALID_FOLDER_NAME = "zippedValidFolderName";

    /**
     * Loads and parses the configuration
     *
     * @param propertyFile Properties file
     * @throws ConfigurationException When there is a configuration error
     */
    public SecurityConfiguration(String propertyFile) throws ConfigurationException {
        // Must run first: every parse step below reads the properties this call fills.
        loadPropertyFile(propertyFile);

        parseEverytimeLoadConfig();
        parsePermitFileSuffix();
        // parseBooleanParam yields "false" when the key is missing and otherwise only a
        // case-insensitive "true"/"false", which Boolean.parseBoolean reads ignoring case.
        validatorNow = Boolean.parseBoolean(parseBooleanParam(VALIDATOR_NOW));
        // Both size limits are required; a missing, non-numeric or non-positive value throws, so
        // the defaults from the field initialisers never survive construction.
        totalSizeMax = parseLongParam(TOTAL_SIZE_MAX);
        singleFileSize = parseLongParam(SINGLE_FILE_SIZE_MAX);
        // Optional archive limits: absent keys give 0, present ones must be positive and are also
        // recorded in overrideCheckEngineProp.
        zipBombThresholdTotalSize = parseZippedLongParam(KEY_ZIPBOMB_THRESHOLD_TOTAL_SIZE);
        zipBombThresholdFileCount = parseZippedIntParam(KEY_ZIPBOMB_THRESHOLD_FILE_COUNT);
        zippedFilenameMaxLen = parseZippedIntParam(KEY_ZIPCONTENT_FILENAME_MAX_LEN);
        zippedPathMaxLen = parseZippedIntParam(KEY_ZIPCONTENT_PATH_MAX_LEN);
        zippedPathMaxDepth = parseZippedIntParam(KEY_ZIPCONTENT_PATH_MAX_DEPTH);

        parseZippedFileNamePattern();
        parseZippedFolderNamePattern();
        parseUploadCharSet();
        // cleanKeeptime is required and must be positive, just like the size limits.
        cleanMaxTime = parseLongParam(CLEAN_MAX_TIME);
        parseMaxKeepInMemory();
        parseTempFolder();
        parseTempFilePrefix();
        parseCleanupIntervalTime();
        permissionFileNull = parseBooleanParam(PERMISSION_FILE_IS_NULL);
        parseSyncProcessFile();
        parseCheckFileTypes();
        LOG.info("[WSF-Upload] Parse properties file success.");
    }

    /**
     * Get the file types to be checked
     *
     * @return the file types to be checked
     */
    public String[] getCheckFileTypes() {
        // A defensive copy is returned below, so callers cannot change the stored types through
        // the array.
        if (checkFileTypes == null) {
            return new String[] {};
        }
        String[] tempFileTypes = new String[checkFileTypes.length];
        System.arraycopy(checkFileTypes, 0, tempFileTypes, 0, checkFileTypes.length);
        return tempFileTypes;
    }

    /**
     * The maximum keep time of the files to clean up
     *
     * @return The maximum keep time
     */
    public long getCleanMaxTime() {
        return cleanMaxTime;
    }

    /**
     * Clean the interval from one execution to the next execution in milliseconds
     *
     * @return Returns the cleanup interval
     * @see #isCleanupMechanism()
     */
    public long getCleanupIntervalTime() {
        return cleanupIntervalTime;
    }

    /**
     * Whether to open regularly clean regular mechanism
     *
     * @return true On, false otherwise
     */
    public boolean isCleanupMechanism() {
        // Only a case-insensitive "true" enables the mechanism; parseBooleanParam has already
        // turned a missing value into "false".
        return "true".equalsIgnoreCase(cleanupMechanism);
    }

    /**
     * Get the default character set
     *
     * @return Default character set
     */
    public String getDefaultCharset() {
        // Returns the raw property, untrimmed; parseUploadCharSet only trimmed it for the pattern
        // check.
        return properties.getProperty(UPLOAD_CHARSET);
    }

    /**
     * Single file size limit
     *
     * @return Returns a single file size limit
     */
    public long getFileSizeMax() {
        return singleFileSize;
    }

    /**
     * Whether to allow empty file
     *
     * @return true is allowed, false is not allowed
     */
    public boolean isPermissionFileNull() {
        // permissionFileNull comes from parseBooleanParam, so it is "true", "false" or a
        // mixed-case form of either.
        return "true".equalsIgnoreCase(permissionFileNull);
    }

    /**
     * Get the maximum number of files in the memory
     *
     * @return The maximum number of files in the memory
     */
    public int getMaxKeepInMemory() {
        return maxKeepInMemory;
    }

    /**
     * Get parameters to overwrite
     *
     * @return Cover the parameters, or null if there are none
     */
    public Properties getOverrideCheckEngineProp() {
        // Returns null instead of an empty set when no archive limit or pattern key was
        // configured.
        return overrideCheckEngineProp.size() > 0 ? overrideCheckEngineProp : null;
    }

    /**
     * Gets the extension of a licensed file
     *
     * @return File extension permission
     */
    public String getPermitFileSuffix() {
        // Raw comma-separated value; may be null when permitNoFileExtension is true and no suffix
        // list is set.
        return properties.getProperty(PERMITE_FILE_SUFFIX);
    }

    /**
     * The configuration item to obtain the processing file, synchronous and asynchronous
     *
     * @return true synchronous
     */
    public boolean isSyncProcessFile() {
        // Defaults to true because parseSyncProcessFile stores "true" when the key is missing.
        return "true".equalsIgnoreCase(syncProcessFile);
    }

    /**
     * Get a temporary file prefix
     *
     * @return Temporary prefix file
     */
    public String getTempFilePrefix() {
        return tempFilePrefix;
    }

    /**
     * Obtain the path of a temporary directory
     *
     * @return Temporary directory
     */
    public String getTempFolder() {
        return tempFolder;
    }

    /**
     * The maximum amount of data
     *
     * @return The maximum amount of data
     */
    public long getTotalSizeMax() {
        return totalSizeMax;
    }

    /**
     * If marked for true, check the parameters after decompression
     *
     * @return true to check immediately after the unzip, false otherwise
     */
    public boolean isValidatorNow() {
        return validatorNow;
    }

    /**
     * 获取Zip炸弹检测阈值文件个数，单位：个
     *
     * @return 返回判定Zip炸弹阈值文件数
     * @see #getZipBombThresholdTotalSize()
     */
    public int getZipBombThresholdFileCount() {
        return zipBombThresholdFileCount;
    }

    /**
     * 获取Zip炸弹检测阈值文件总大小
     *
     * @return 返回判定Zip炸弹阈值文件总大小
     * @see #getZipBombThresholdFileCount()
     */
    public long getZipBombThresholdTotalSize() {
        return zipBombThresholdTotalSize;
    }

    /**
     * 获取是否允许无扩名的文件
     * @return true 允许，false 不允许
     */
    public boolean isAllowNoFileExtension() {
        // Read ignoring case with a default of false, so any value other than "true" counts as
        // false.
        return permitNullFileExtension;
    }

    /**
     * 获取是否更新配置
     * @return true 每次都需要加载配置， false 不需要
     */
    public boolean isEverytimeLoadConfig() {
        return everytimeLoadConfig;
    }

    /**
     * 获取压缩存档内相对路径层级最大值，单位：个
     *
     * @return 返回压缩存档内相对路径层级最大值
     * @see #getZippedPathMaxLen()
     */
    public int getZippedPathMaxDepth() {
        return zippedPathMaxDepth;
    }

    /**
     * 获取压缩存档内相对路径最大长度
     *
     * @return 返回压缩存档内相对路径最大长度
     * @see #getZippedPathMaxDepth()
     */
    public int getZippedPathMaxLen() {
        return zippedPathMaxLen;
    }

    /**
     * 获取压缩存档内文件名最大长度
     *
     * @return 返回压缩存档内文件名最大长度
     */
    public int getZippedFilenameMaxLen() {
        return zippedFilenameMaxLen;
    }

    private boolean isBoolStr(String boolStr) {
        // Case-insensitive; null and empty strings return false.
        return "true".equalsIgnoreCase(boolStr) || "false".equalsIgnoreCase(boolStr);
    }

    private void loadPropertyFile(String propertyFile) throws ConfigurationException {
        // A null or blank argument keeps DEFAULT_RESOURCE_FILE as the path.
        if (EmptyUtils.hasText(propertyFile)) {
            resourceFile = propertyFile;
        } else {
            LOG.info("[WSF-Upload] Config properties file path is empty, use default: {}.", resourceFile);
        }

        LOG.info("[WSF-Upload] Attempting to load properties file: {}.", resourceFile);

        // The path is first tried as a file; an IOException here, such as a missing file, leads to
        // the class path lookups.
        try (FileInputStream pStream = new FileInputStream(resourceFile)) {
            properties.load(pStream);
        } catch (IOException e) {
            // Fall back to the class path when the file can't be read from the file system
            InputStream cStream = null;
            try {
                // The class's own loader, the system loader and the thread context loader are
                // tried in that order, and the first stream found wins.
                if (getClass().getClassLoader() != null) {
                    cStream = getClass().getClassLoader().getResourceAsStream(resourceFile);
                }

                if (cStream == null) {
                    cStream = ClassLoader.getSystemResourceAsStream(resourceFile);
                }
                if (cStream == null) {
                    cStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceFile);
                }

                if (cStream != null) {
                    properties.load(cStream);
                } else {
                    // Not finding the file only logs. properties stays empty, so the first
                    // required key in the constructor's later steps throws; normally that is
                    // permitFileSuffix, unless permitNoFileExtension is true.
                    LOG.error("[WSF-Upload] Can't find the properties file, file name is {}.", resourceFile);
                }
            } catch (IOException ex) {
                // Read errors on the class path stream are wrapped so the constructor fails with a
                // ConfigurationException.
                throw new ConfigurationException(ex.getMessage(), ex);
            } finally {
                // The stream is closed manually here because it is opened inside the catch block,
                // outside the try-with-resources.
                if (cStream != null) {
                    try {
                        cStream.close();
                    } catch (IOException ex) {
                        LOG.error("[WSF-Upload] Failed to close input stream.");
                    }
                }
            }
        }
        LOG.info("[WSF-Upload] Load properties file success.");
    }

    private void parseZippedFolderNamePattern() {
        String zippedFolderNamePatternTemp = properties.getProperty(KEY_ZIPCONTENT_VALID_FOLDER_NAME);
        // Any present value, including an empty string, is stored and forwarded without
        // validation.
        if (zippedFolderNamePatternTemp != null) {
            this.zippedFolderNamePattern = zippedFolderNamePatternTemp;
            this.overrideCheckEngineProp.setProperty(KEY_ZIPCONTENT_VALID_FOLDER_NAME, this.zippedFolderNamePattern);
        }
    }

    private void parseCheckFileTypes() throws ConfigurationException {
        String checkFileTypesStr = properties.getProperty(CHECKFILE_FTYPE);
        // An absent or empty value leaves checkFileTypes null.
        if (EmptyUtils.isEmpty(checkFileTypesStr)) {
            return;
        }
        // StringTokenizer skips empty tokens, so "zip,,xml" gives two entries and the array is
        // sized by countTokens(). Tokens are not trimmed, so "zip, xml" fails on " xml".
        StringTokenizer st = new StringTokenizer(checkFileTypesStr, DELIMITER, false);
        checkFileTypes = new String[st.countTokens()];
        int pos = 0;
        while (st.hasMoreElements()) {
            boolean isContain = false;
            String checkType = st.nextToken();
            for (String supportFileType : supportCheckFileType) {
                if (supportFileType.equalsIgnoreCase(checkType)) {
                    // The token is stored as written, so "ZIP" stays "ZIP", and duplicates are
                    // kept.
                    checkFileTypes[pos++] = checkType;
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                throw new ConfigurationException("SecurityConfiguration for [" + CHECKFILE_FTYPE + "] config error, "
                        + "Does not support the check type [" + LogUtils.cleanLog(checkType) + "]");
            }
        }
    }

    private void parseCleanupIntervalTime() throws ConfigurationException {
        // The cleanup flag is parsed here, together with the interval it controls.
        cleanupMechanism = parseBooleanParam(CLEAN_UP_MACHANISM);

        String time = properties.getProperty(CLEAN_UP_INTERVAL_TIME);
        if (EmptyUtils.isEmpty(time)) {
            LOG.info("[WSF-Upload] SecurityConfiguration for {} isn't config in {}. "
                            + "Use default value: {}.", CLEAN_UP_INTERVAL_TIME, resourceFile,
                    cleanupIntervalTime);
            return;
        }

        // 配置逻辑：判断当前属性参数能否转化为long数字型参数
        try {
            // Long.parseLong rejects surrounding spaces; a value such as "3600000" sets one hour.
            cleanupIntervalTime = Long.parseLong(time);
        } catch (NumberFormatException ex) {
            LOG.warn("[WSF-Upload] SecurityConfiguration for [{}] isn't number in {}. " +
                            "Use the default value: {}.",
                    CLEAN_UP_INTERVAL_TIME, resourceFile, DEFAULT_CLEANUP_INTERVAL_TIME_VALUE);
        }
        // Runs even after a parse failure; the kept field value of 7,200,000 passes. A configured
        // 60000 (one minute) throws because it is below 1,800,000.
        if (cleanupIntervalTime < MIN_CLEAN_INTERVAL_TIME) {
            throw new ConfigurationException("SecurityConfiguration for [" + CLEAN_UP_INTERVAL_TIME + "]"
                    + " in " + resourceFile + ", cleanup interval time must be lager than half of hour.");
        }
    }

    private void parseMaxKeepInMemory() throws ConfigurationException {
        try {
            // Integer.parseInt also throws NumberFormatException on a missing (null) value, so
            // this key is required.
            maxKeepInMemory = Integer.parseInt(properties.getProperty(MAX_KEEP_IN_MEMORY));
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("SecurityConfiguration for [" + MAX_KEEP_IN_MEMORY + "] is invalidate in "
                    + resourceFile, ex);
        }
        if (maxKeepInMemory <= 0) {
            throw new ConfigurationException("SecurityConfiguration for [" + MAX_KEEP_IN_MEMORY + "] config error in "
                    + resourceFile + ", the invalid value is " + maxKeepInMemory);
        }
    }

    private void parsePermitFileSuffix() throws ConfigurationException {
        // The no-extension flag is read first because it decides whether a missing suffix list is
        // allowed.
        permitNullFileExtension = Boolean.parseBoolean(
                properties.getProperty(PERMITE_NO_FILE_EXTENSION, "false"));
        final String permitFileSuffix = properties.getProperty(PERMITE_FILE_SUFFIX);
        if (EmptyUtils.isEmpty(permitFileSuffix)) {
            if (!permitNullFileExtension) {
                throw new ConfigurationException("SecurityConfiguration for [" + PERMITE_FILE_SUFFIX
                        + "] not found in " + resourceFile);
            }
        } else {
            // String.split drops trailing empty entries, but an empty entry in the middle or at
            // the start, as in ",.jpg", fails the pattern and throws.
            String[] suffixs = permitFileSuffix.split(DELIMITER);
            for (String suffix : suffixs) {
                // The ".." check looks at the untrimmed entry and the pattern at the trimmed one;
                // ".a..b" is rejected by the first test even where the pattern alone might accept
                // it.
                if (suffix.contains("..") || !FILESUFFIX_REG.matcher(suffix.trim()).matches()) {
                    throw new ConfigurationException("SecurityConfiguration for [" + PERMITE_FILE_SUFFIX + "]"
                            + " config error in " + resourceFile + ", the invalid value is " + LogUtils.cleanLog(suffix));
                }
            }
        }
    }

    private void parseSyncProcessFile() throws ConfigurationException {
        syncProcessFile = properties.getProperty("syncProcessFile");
        // Unlike parseBooleanParam, a missing key here defaults to "true". An empty string is not
        // null, so it reaches isBoolStr and throws.
        if (syncProcessFile == null) {
            syncProcessFile = "true";
            LOG.info("[WSF-Upload] Can't find syncProcessFile in properties file, use default value: true.");
        } else if (!isBoolStr(syncProcessFile)) {
            throw new ConfigurationException("SecurityConfiguration for [" + SYNC_PROCESS_FILE
                    + "] config error in " + resourceFile + ", the invalid value is "
                    + LogUtils.cleanLog(syncProcessFile));
        }
    }

    private void parseTempFilePrefix() throws ConfigurationException {
        tempFilePrefix = properties.getProperty(TEMPFILE_PREFIX);
        if (EmptyUtils.isEmpty(tempFilePrefix)) {
            tempFilePrefix = DEFAULT_TEMPFILE_PREFIX;
            LOG.info("[WSF-Upload] Can't find {} in properties file, use default value: {}.",
                    TEMPFILE_PREFIX, DEFAULT_TEMPFILE_PREFIX);
        } else {
            // The stored prefix is trimmed, so " tmp " becomes "tmp" before the pattern check.
            tempFilePrefix = tempFilePrefix.trim();
            if (!PREFIX_REG.matcher(tempFilePrefix).matches()) {
                throw new ConfigurationException("SecurityConfiguration for [" + TEMPFILE_PREFIX + "]"
                        + " config error in " + resourceFile + ", the invalid value is "
                        + LogUtils.cleanLog(tempFilePrefix));
            }
        }
    }

    private void parseTempFolder() {
        tempFolder = properties.getProperty(TEMP_FOLDER);
        // Only a missing key falls back to java.io.tmpdir; an empty value is kept as it is.
        if (tempFolder == null) {
            tempFolder = System.getProperty("java.io.tmpdir");
            LOG.info("[WSF-Upload] Can't find {} in properties file, use default value: {}.",
                    TEMP_FOLDER, tempFolder);
        }
    }

    private void parseUploadCharSet() throws ConfigurationException {
        String charset = properties.getProperty(UPLOAD_CHARSET);
        // The charset is required; an absent or empty value throws before the pattern check.
        if (EmptyUtils.isEmpty(charset)) {
            throw new ConfigurationException("SecurityConfiguration for [" + UPLOAD_CHARSET + "] can't be found in "
                    + resourceFile);
        }

        if (!CHARSET_REG.matcher(charset.trim()).matches()) {
            throw new ConfigurationException("SecurityConfiguration for [" + UPLOAD_CHARSET + "] config error in "
                    + resourceFile + ", the invalid value is " +  LogUtils.cleanLog(charset));
        }
    }

    private void parseEverytimeLoadConfig() {
        // Boolean.parseBoolean ignores case and treats any other text as false, so a mistyped
        // value does not throw.
        everytimeLoadConfig = Boolean.parseBoolean(properties.getProperty(EVERYTIME_LOAD_CONFIG, "false"));
    }

    private void parseZippedFileNamePattern() {
        String zippedFileNamePatternTemp = properties.getProperty(KEY_ZIPCONTENT_VALID_FILENAME);
        // As with the folder pattern, any present value is forwarded unchecked.
        if (zippedFileNamePatternTemp != null) {
            this.zippedFileNamePattern = zippedFileNamePatternTemp;
            this.overrideCheckEngineProp.setProperty(KEY_ZIPCONTENT_VALID_FILENAME, this.zippedFileNamePattern);
        }
    }

    private int parseZippedIntParam(String zipContentKey) throws ConfigurationException {
        String value = properties.getProperty(zipContentKey);
        int result = 0;

        // An absent key returns 0 and leaves overrideCheckEngineProp unchanged.
        if (value == null) {
            return result;
        }

        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("SecurityConfiguration for ["
                    + zipContentKey + "] isn't number in " + resourceFile, ex);
        }

        // Zero and negative values are rejected, so 0 always means the key was not configured.
        if (result <= 0) {
            throw new ConfigurationException("SecurityConfiguration for [" + zipContentKey
                    + "] config error in " + resourceFile + ", the invalid value is " + result);
        }

        // The original string is stored; it already parsed, so it has no spaces, for example
        // "255".
        overrideCheckEngineProp.setProperty(zipContentKey, value);

        return result;
    }

    private long parseZippedLongParam(String zipContentKey) throws ConfigurationException {
        String value = properties.getProperty(zipContentKey);
        long result = 0;

        if (value == null) {
            return result;
        }

        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("SecurityConfiguration for ["
                    + zipContentKey + "] isn't number in " + resourceFile, ex);
        }

        // The upper bound is 8192 * 1024 * 1024 * 1024 = 8,796,093,022,208, computed in long
        // arithmetic because of the 1024L factor. A value must be at least 1 and strictly below
        // it.
        if (result <= 0 || result >= 8192 * 1024 * 1024L * 1024) {
            throw new ConfigurationException("SecurityConfiguration for [" + zipContentKey
                    + "] config error in " + resourceFile + ", the invalid value is " + result);
        }

        overrideCheckEngineProp.setProperty(zipContentKey, value);
        
        return result;
    }

    private long parseLongParam(String paramKey) throws ConfigurationException {
        long result = 0;
        try {
            // A missing key passes null to Long.parseLong, which throws NumberFormatException, so
            // every key read here is required.
            result = Long.parseLong(properties.getProperty(paramKey));
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("SecurityConfiguration for [" + paramKey + "] "
                    + "is invalidate in " + resourceFile, ex);
        }
        // Zero is rejected along with negatives, so each value from here is at least 1.
        if (result <= 0) {
            throw new ConfigurationException("SecurityConfiguration for [" + paramKey + "] " +
                    "config error in " + resourceFile + ", the invalid value is " + result);
        }
        return result;
    }

    private String parseBooleanParam(String paramKey) throws ConfigurationException {
        String result = properties.getProperty(paramKey);
        // A missing or empty key becomes "false"; anything other than a case-insensitive
        // true/false, such as "yes", throws.
        if (EmptyUtils.isEmpty(result)) {
            result = "false";
            LOG.info("[WSF-Upload] Can't find {} in properties file, use the default value: {}.",
                    paramKey, result);
        } else if (!isBoolStr(result)) {
            throw new ConfigurationException("SecurityConfiguration for [" + paramKey + "] config error in "
                    + resourceFile + ", the invalid value is " + LogUtils.cleanLog(result));
        }
        return result;
    }

    /**
     * Get the path of the properties file.
     *
     * @return The property file path
     */
    public String getPropertyFile() {
        // Either the constructor argument or DEFAULT_RESOURCE_FILE, and it may name a class path
        // resource rather than a file on disk.
        return resourceFile;
    }
}
