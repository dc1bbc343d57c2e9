/*
 * A JAXB container that lists backup and recovery task summaries, each list inside its own wrapper
 * element.
 */
package com.huawei.bigdata.om.controller.api.common.data.backup;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "backupRecoverTaskList")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupRecoverTaskList
{
    /**
     * Package-private with no accessors, so only JAXB or code in this package can set or read it;
     * it is null when the wrapper is missing.
     */
    @XmlElementWrapper(name = "backupSummaries")
    @XmlElement(name = "backupSummary")
    List<BackupTaskSummary> backupSummaries;
    
    /**
     * Each entry becomes a recoverySummary element inside recoverySummaries.
     */
    @XmlElementWrapper(name = "recoverySummaries")
    @XmlElement(name = "recoverySummary")
    List<RecoveryTaskSummary> recoverySummaries;
}
