/*
 * Returns the result of querying resource pool isolation settings, as the XML element
 * tenantSspQueryResult, with JAXB reading the fields directly. On success sspConfigSummary holds
 * the queried content, and on failure errorCode and errorDescription explain why. Descriptions
 * live in a map keyed by language. getResultDescription reads that map, and the resource-ID
 * overloads of setResultDescriptionMap rebuild it from LanguageRepository.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp;

import com.huawei.bigdata.om.controller.api.common.conf.lan.LanguageRepository;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 资源池隔离查询结果
 * 
 */
@XmlRootElement(name = ("tenantSspQueryResult"))
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantSspQueryResult implements Serializable {

    /**
     * 串行化ID
     */
    private static final long serialVersionUID = 1L;

    /**
     *  错误码(0表示保存操作成功)
     */
    private int errorCode = 0;

    /**
     * 错误描述信息
     */
    private String errorDescription;

    /**
     * 资源池隔离配置内容
     */
    private SspConfigSummary sspConfigSummary;

    /**
     * 详细描述信息
     */
    private Map<String, String> resultDescriptionMap = new HashMap<String, String>();

    /**
     * Returns null when no description was stored for the given language key.
     */
    public String getResultDescription(String lan) {
        return resultDescriptionMap.get(lan);
    }

    public Map<String, String> getResultDescriptionMap() {
        return resultDescriptionMap;
    }

    public void setResultDescriptionMap(Map<String, String> resultDescriptionMap) {
        this.resultDescriptionMap = resultDescriptionMap;
    }

    /**
     * Any args are handed to LanguageRepository together with the resource ID to fill in the text.
     */
    public void setResultDescriptionMap(String resId, Object... args) {
        this.resultDescriptionMap = LanguageRepository.getAllLanResById(resId, args);
    }

    /**
     * This variant takes no format arguments; like the other overloads, it discards the existing
     * map instead of adding to it.
     */
    public void setResultDescriptionMap(String resId) {
        this.resultDescriptionMap = LanguageRepository.getAllLanResById(resId);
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

    public SspConfigSummary getSspConfigSummary() {
        return sspConfigSummary;
    }

    public void setSspConfigSummary(SspConfigSummary sspConfigSummary) {
        this.sspConfigSummary = sspConfigSummary;
    }

}
