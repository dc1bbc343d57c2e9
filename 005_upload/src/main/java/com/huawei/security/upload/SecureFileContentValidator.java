/*
 * Keeps a per-extension on/off switch, filled from the configured check types, and runs the
 * content check engine for a single type when that type's switch is on. Types with no entry pass
 * unchecked. A failed check or a rule-loading error becomes a SecureValidatorException. The input
 * stream is closed on every path.
 */
package com.huawei.security.upload;

import com.huawei.security.checkengine.RuleEngineManager;
import com.huawei.security.checkengine.bean.CheckResult;
import com.huawei.security.checkengine.exception.RuleLoadingException;
import com.huawei.security.checkengine.util.CheckTypeEnum;
import com.huawei.security.upload.exception.SecureValidatorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify the file content.
 */
public class SecureFileContentValidator {

    private static final Logger LOG = LoggerFactory.getLogger(SecureFileContentValidator.class);

    /**
     * Keys are lower-cased extensions. The constructor registers only true values.
     */
    private final Map<String, Boolean> validatorSwitchMap = new HashMap<>(8);

    public SecureFileContentValidator(SecurityConfiguration config) {
        // With a null config the map stays empty, so validate checks nothing but still closes the
        // stream.
        if (config != null) { 
            String[] types = config.getCheckFileTypes();
            for (String type : types) {
                registerValidator(type.toLowerCase(Locale.ENGLISH), true);
            }
        }

    }
    
    private void registerValidator(String fileType, boolean isCheck) {
        String fileTypeTmp = fileType;
        // Stored as "targz" because callers pass "targz" for names ending in ".tar.gz", so the
        // lookup key has to match.
        if ("tar.gz".equalsIgnoreCase(fileTypeTmp)) {
            fileTypeTmp = "targz";
        }
        this.validatorSwitchMap.put(fileTypeTmp, isCheck);
    }

    /**
     * Validator the upload file content.
     * @param fileType file extension
     * @param input input file stream
     * @param overrideProperties properties passed on to the check engine
     * @throws SecureValidatorException cannot confirm the valid file
     */
    public void validate(String fileType, InputStream input, Properties overrideProperties) throws SecureValidatorException {
        try {
            // The lookup lower-cases the type, so "PNG" finds the entry registered as "png".
            Boolean validatorSwitch = this.validatorSwitchMap.get(fileType.toLowerCase(Locale.ENGLISH));
            if (validatorSwitch != null && validatorSwitch) {
                CheckTypeEnum[] checkTypeArray = new CheckTypeEnum[]{CheckTypeEnum.getEnumFromString(fileType)};
                CheckResult result = RuleEngineManager.fileContentCheck(input, checkTypeArray,false,
                        overrideProperties);
                // A result that is not valid is rethrown with the engine's own error message.
                if (!result.isValidateResule()) {
                    throw new SecureValidatorException(result.getErrorMessage());
                }
            }
        } catch (RuleLoadingException e) {
            throw new SecureValidatorException(e.getMessage(), e);
        } finally {
            // Closing here means the caller must not reuse the stream after validate. A failure to
            // close is only logged and does not replace an exception already thrown.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOG.error("[WSF-Upload] Closing stream occurred exception, error message: {}", e.getMessage());
                }
            }
        }
    }
}
