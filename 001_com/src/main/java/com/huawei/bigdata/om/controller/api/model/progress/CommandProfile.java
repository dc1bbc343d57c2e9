/*
 * Holds the status of one command for XML binding: its id, cluster, current status, ordered steps,
 * failure details and step bookkeeping. Error text is kept per language in errorDescriptionMap,
 * which the setErrorDescription overloads fill from LanguageRepository. Only the single-argument
 * overload also sets the errorDescription field, which getErrorDescription() and toString read.
 * The step list, the failure list and the language map start as concurrent collections, which
 * tolerate reads during updates from other threads, until a setter replaces them with another list
 * or map.
 */
package com.huawei.bigdata.om.controller.api.model.progress;

import com.huawei.bigdata.om.controller.api.common.conf.lan.LanguageRepository;
import com.huawei.bigdata.om.controller.api.common.exceptions.LocalizableMessage;
import com.huawei.bigdata.om.controller.api.model.FailEntity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The resource to concrete command status info
 *
 */
@XmlRootElement(name = "command")
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;

    /**
     * Starts at -1 rather than 0 until setClusterId is called.
     */
    private int clusterId = -1;

    private COMMAND_STATUS status;

    public static enum COMMAND_STATUS {
        PENDING, IN_PROGRESS, SUCCESS, FAILING, FAILURE, ABORTING, ABORTED, SKIPPED, SUCCESS_WITH_FLAW, RESTARTING
    }

    /**
     * Fixed-size list from Arrays.asList holding five of the ten statuses; adding to it or
     * removing from it throws UnsupportedOperationException.
     */
    public static final List<COMMAND_STATUS> COMMAND_MID_STATUS = Arrays.asList(COMMAND_STATUS.PENDING,
            COMMAND_STATUS.IN_PROGRESS, COMMAND_STATUS.FAILING, COMMAND_STATUS.ABORTING, COMMAND_STATUS.RESTARTING);

    @XmlElementWrapper(name = "steps")
    @XmlElement(name = "step")
    private List<Step> logicalSteps = new CopyOnWriteArrayList<Step>();

    /**
     * Keyed by language code. As a ConcurrentHashMap it rejects null keys and values, so any put
     * of a null text throws NullPointerException.
     */
    private Map<String, String> errorDescriptionMap = new ConcurrentHashMap<>();

    private String errorDescription;

    @XmlElement(name = "errorMessage")
    private LocalizableMessage errorMessage;

    private String commandDescription;

    private List<FailEntity> failEntityList = new CopyOnWriteArrayList<>();

    /**
     * Set independently of logicalSteps; nothing here keeps it equal to the list's size.
     */
    private int totalStepSize;

    private boolean stepFixed;

    private int errorCode;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public COMMAND_STATUS getStatus() {
        return status;
    }

    public void setStatus(COMMAND_STATUS status) {
        this.status = status;
    }

    public List<Step> getLogicalSteps() {
        return logicalSteps;
    }

    public void setLogicalSteps(List<Step> logicalSteps) {
        this.logicalSteps = logicalSteps;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public Map<String, String> getErrorDescriptionMap() {
        return errorDescriptionMap;
    }

    public void setErrorDescriptionMap(Map<String, String> errorDescriptionMap) {
        this.errorDescriptionMap = errorDescriptionMap;
    }

    public String getErrorDescription(String lan) {
        return errorDescriptionMap.get(lan);
    }

    /**
     * Replaces the whole map with every language's text for the id, then keeps the en-us entry as
     * the plain description. A missing en-us entry leaves errorDescription null.
     */
    public void setErrorDescription(String errorDescription) {
        this.errorDescriptionMap = LanguageRepository.getAllLanResById(errorDescription);
        this.errorDescription = this.errorDescriptionMap.get("en-us");
    }

    /**
     * Updates one entry per known language in place, so entries for other languages stay, and
     * errorDescription is left unchanged.
     */
    public void setErrorDescription(String lanResID, Object... paras) {
        String[] allLan = LanguageRepository.getAllLan();
        for (String lan : allLan) {
            String errorDescription = LanguageRepository.getLanResById(lan, lanResID, paras);
            errorDescriptionMap.put(lan, errorDescription);
        }
    }

    public void setErrorDescription(String lanResID1, String lanResID2, Object... paras) {
        String[] allLan = LanguageRepository.getAllLan();
        for (String lan : allLan) {
            String errorDescription = LanguageRepository.getLanResById(lan, lanResID1);
            // Both texts are joined before formatting, so format specifiers in either part draw on
            // paras in order: with %s in each part and paras "a" and "b", the first part gets a
            // and the second gets b.
            errorDescription += LanguageRepository.getLanResById(lan, lanResID2);
            errorDescriptionMap.put(lan, String.format(errorDescription, paras));
        }
    }

    @Override
    public String toString() {
        return "CommandProfile [id=" + id + ", status=" + status + ", logicalSteps=" + logicalSteps
                + ",errorDescription=" + errorDescription + " ,errorMessage=" + errorMessage + " ]";
    }

    public LocalizableMessage getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(LocalizableMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }


    /**
     * Reads and writes the commandDescription field despite the Locale suffix; with field access
     * the XML element is still named commandDescription.
     */
    public String getCommandDescriptionLocale() {
        return commandDescription;
    }

    public void setCommandDescriptionLocale(String commandDescription) {
        this.commandDescription = commandDescription;
    }

    public List<FailEntity> getFailEntityList() {
        return failEntityList;
    }

    public void setFailEntityList(List<FailEntity> failEntityList) {
        this.failEntityList = failEntityList;
    }

    public int getTotalStepSize() {
        return totalStepSize;
    }

    public void setTotalStepSize(int totalStepSize) {
        this.totalStepSize = totalStepSize;
    }

    public boolean isStepFixed() {
        return stepFixed;
    }

    public void setStepFixed(boolean stepFixed) {
        this.stepFixed = stepFixed;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
