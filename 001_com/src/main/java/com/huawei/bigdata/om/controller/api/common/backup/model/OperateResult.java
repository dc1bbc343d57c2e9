/*
 * Holds the outcome of one operation on a named package: a ResultCode state, a result string and
 * detail text. ResultCode includes RUNNING, so the object can also report work still in progress;
 * toString leaves out packageName.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

public class OperateResult {
    private String packageName;
    private ResultCode errorCode;
    private String result;
    private String detailInfo;

    public enum ResultCode {
         RUNNING, SUCCESS, STOPPED, TIMEOUT, FAILURE
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public ResultCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ResultCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }



    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "OperateResult [errorCode=" + errorCode + ", result=" + result + ", detailInfo=" + detailInfo + "]";
    }
}
