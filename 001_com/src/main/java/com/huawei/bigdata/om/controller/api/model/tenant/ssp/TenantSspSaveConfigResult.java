/*
 * Reports the outcome of saving resource pool isolation settings, as the XML element
 * tenantSspSaveConfigResult, with JAXB binding the fields directly. Besides the error code, error
 * text and language-keyed description map, it carries the ID of the command issued by the save. It
 * has no LanguageRepository-backed setters, so callers supply the description map themselves.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 资源池隔离保存结果
 * 
 */
@XmlRootElement(name = ("tenantSspSaveConfigResult"))
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantSspSaveConfigResult implements Serializable {

    /**
     * 串行化ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * 命令ID
     */
    private long commandId = -1;

    /**
     *  错误码(0表示保存操作成功)
     */
    private int errorCode = 0;

    /**
     * 错误描述信息
     */
    private String errorDescription;

    /**
     * 详细描述信息
     */
    private Map<String, String> resultDescriptionMap = new HashMap<String, String>();

    public String getResultDescription(String lan) {
        return resultDescriptionMap.get(lan);
    }

    public Map<String, String> getResultDescriptionMap() {
        return resultDescriptionMap;
    }

    public void setResultDescriptionMap(Map<String, String> resultDescriptionMap) {
        this.resultDescriptionMap = resultDescriptionMap;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * Returns -1 until setCommandId is called, so -1 means that no command ID was recorded.
     */
    public long getCommandId() {
        return commandId;
    }

    public void setCommandId(long commandId) {
        this.commandId = commandId;
    }

}
