/*
 * Stand-in for the file-content check engine's result (com.huawei.security.checkengine.bean.CheckResult), which
 * no registry serves: whether the content passed and, if not, why.
 */
package com.huawei.security.checkengine.bean;

public class CheckResult {

    private final boolean validateResule;

    private final String errorMessage;

    public CheckResult(boolean validateResule, String errorMessage) {
        this.validateResule = validateResule;
        this.errorMessage = errorMessage;
    }

    public boolean isValidateResule() {
        return validateResule;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
