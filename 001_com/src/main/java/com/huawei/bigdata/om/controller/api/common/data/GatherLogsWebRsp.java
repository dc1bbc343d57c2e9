/*
 * Collects per-host log-gathering errors and keeps localized copies of them. setInvalidArray(lan,
 * list, ...) stores the list translated for the requested language in invalidArray, the serialized
 * field, and stores a translated copy for every loaded language in an InvalidArrayRecords object
 * read by getInvalidArray(lan). While converting, it records each raw host name in failedHostId,
 * which getFailedHostByLan translates on demand.
 */
package com.huawei.bigdata.om.controller.api.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.bigdata.om.controller.api.common.conf.lan.LanguageRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "GatherLogsWebRsp")
@XmlAccessorType(XmlAccessType.FIELD)
public class GatherLogsWebRsp {

    @XmlElement(name = "invalidArray")
    private List<LogError> invalidArray = null;

    /**
     * Left out of Jackson JSON output; only the per-request list and the plain fields reach JSON.
     */
    @JsonIgnore
    InvalidArrayRecords invlidArrayRecords = new InvalidArrayRecords();
    @JsonIgnore
    Set<String> failedHostId = new HashSet<String>();
    
    @JsonIgnore
    private String requestHost = StringUtils.EMPTY;
    private String fileName = StringUtils.EMPTY;

    public List<LogError> getInvalidArray() {
        return invalidArray;
    }

    public Set<String> getFailedHostId() {
        return failedHostId;
    }

    public void setFailedHostId(Set<String> failedHostId) {
        this.failedHostId = failedHostId;
    }
    
    public List<LogError> getInvalidArray(String lan) {
        return invlidArrayRecords.get(lan);
    }

    public void setInvalidArray(List<LogError> invalidArray) {
        this.invalidArray = invalidArray;
    }

    public void setInvalidArray(String lan, List<LogError> invalidArray) {
        setInvalidArray(lan, invalidArray, StringUtils.EMPTY);
    }
    
    public String getRequestHost() {
        return requestHost;
    }
    
    public void setRequestHost(String requestHost) {
        this.requestHost = requestHost;
    }
    

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setInvalidArray(String lan, List<LogError> invalidArray,
            Object... args) {

        // The input is converted once for lan and once more per loaded language, and failedHostId
        // gathers host names on every pass; because it is a Set, the repeats collapse.
        this.invalidArray = convertListError(lan, invalidArray);
        for (String language : LanguageRepository.getAllLan()) {
            invlidArrayRecords.add(language,
                    convertListError(language, invalidArray));
        }
    }

    private List<LogError> convertListError(String lan,
            List<LogError> LogErrors) {
        // New LogError objects are built instead of changing the inputs, so the caller's list
        // keeps its untranslated values.
        List<LogError> newLogErrors = new ArrayList<LogError>();

        for (LogError errInfo : LogErrors) {
            LogError newLogError = new LogError();
            
            // Internationalization processing of node name
            if (StringUtils.isNotEmpty(errInfo.getHostName())) {
                // The trimmed raw name is recorded, not its translation, so getFailedHostByLan can
                // later render it in any language.
                failedHostId.add(errInfo.getHostName().trim());
                newLogError.setHostName(convertInfo(lan, errInfo.getHostName()
                        .trim()));
            }

            // internationalization processing of error information
            String errorDetail = errInfo.getErrorDetails();
            // Null or empty details leave errorDetails unset on the copy.
            if (StringUtils.EMPTY.equals(errorDetail) || errorDetail == null) {
                // nothing to do
            } else {
                newLogError.setErrorDetails(convertInfo(lan, errorDetail));
            }
            newLogErrors.add(newLogError);
        }
        return newLogErrors;
    }

    private String convertInfo(String lan, String attr) {

        // Text without a colon is looked up as is. "key:node1" looks up "key" and formats its text
        // with "node1". "key:" splits to one piece because split drops the trailing empty one.
        // Three or more pieces give null.
        String[] tmpStr = attr.split(":");
        if (tmpStr.length == 1) {
            return LanguageRepository.getLanResById(lan, tmpStr[0]);
        } else if (tmpStr.length == 2) {
            String attrPre = LanguageRepository.getLanResById(lan, tmpStr[0]);

            return String.format(attrPre, tmpStr[1]);
        }
        return null;
    }

    /**
     * Translates the recorded IDs afresh on each call; IDs with no resource come back unchanged,
     * and translations that come out equal collapse in the Set.
     */
    public Set<String> getFailedHostByLan(String lan) {
        Set<String> failedHost = new HashSet<String>();
        for (String id : failedHostId) {
            failedHost.add(LanguageRepository.getLanResById(lan, id));
        }
        return failedHost;
    }
}
