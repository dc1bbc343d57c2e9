/*
 * Carries the outcome of generating a resource pool isolation allocation back to the caller, as
 * the XML element tenantSspGenerateResult, with JAXB binding the fields directly rather than
 * through the accessors. A successful result holds an SspAllocationConfigSummary, and a failure is
 * reported through errorCode and errorDescription. The detailed description is a map looked up by
 * language key. The resource-ID overloads of setResultDescriptionMap replace that map wholesale
 * with whatever LanguageRepository returns.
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
 * 资源池配隔离配置结果
 * 
 */
@XmlRootElement(name = ("tenantSspGenerateResult"))
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantSspGenerateResult implements Serializable {

    /**
     * 串行化ID
     */
    private static final long serialVersionUID = 1L;

    /**
     *  分配结果
     */
    private SspAllocationConfigSummary sspAllocationConfigSummary;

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

    /**
     * Looks the description up in the map using the language key exactly as given; an absent key
     * yields null.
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
     * Replaces rather than merges, so any entries set earlier are discarded; args go to
     * LanguageRepository together with the resource ID.
     */
    public void setResultDescriptionMap(String resId, Object... args) {
        this.resultDescriptionMap = LanguageRepository.getAllLanResById(resId, args);
    }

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

    public SspAllocationConfigSummary getSspAllocationConfigSummary() {
        return sspAllocationConfigSummary;
    }

    public void setSspAllocationConfigSummary(SspAllocationConfigSummary sspAllocationConfigSummary) {
        this.sspAllocationConfigSummary = sspAllocationConfigSummary;
    }

    /**
     * 获取串行化ID
     * 
     * @return 串行化ID
     */
    public static long getSerialversionuid() {
        // Returns the fixed class constant 1L and does not depend on any instance.
        return serialVersionUID;
    }

}
