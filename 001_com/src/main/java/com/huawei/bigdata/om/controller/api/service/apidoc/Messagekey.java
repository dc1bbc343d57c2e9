/*
 * Enum of REST error message keys; each constant carries a default message text, returned
 * unchanged by getMessage.
 */
package com.huawei.bigdata.om.controller.api.service.apidoc;

/**
 * REST接口错误群消息码类
 *
 */
public enum Messagekey
{
    /**
     * 错误信息例子
     */
    SAMPLE_ERRORMESSAGE("Sample error message.");

    private String message;

    private Messagekey(final String defaultMessage)
    {
        this.message = defaultMessage;
    }

    public String getMessage()
    {
        return message;
    }
}
