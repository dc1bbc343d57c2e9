/*
 * A task that holds the list of RecoveryConfig entries making up one recovery and reports itself
 * as a RecoveryTaskProfile. Its execute, stop and start overrides have empty bodies. The profile
 * takes creation time, cluster and task name from Task and progress and status from the current
 * record.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import com.huawei.bigdata.om.controller.api.common.backup.RecoveryTaskProfile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "recoveryTask")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecoveryTask extends Task {
    private List<RecoveryConfig> recoveryConfigs = new ArrayList<RecoveryConfig>();

    public RecoveryTask() {
        super();
    }

    @Override
    public void execute() {}

    @Override
    public void stop() {}

    @Override
    public void start() {}

    public void setRecoveryConfigs(List<RecoveryConfig> recoveryConfigs) {
        // Keeps the caller's list reference instead of copying it.
        this.recoveryConfigs = recoveryConfigs;
    }

    public List<RecoveryConfig> getRecoveryConfigs() {
        return recoveryConfigs;
    }

    /**
     * Both getCurrentRecord() and its status must be non-null, or building the profile throws.
     */
    public RecoveryTaskProfile toTaskProfile() {
        return new RecoveryTaskProfile(getCreateTime(), getClusterName(), getTaskName(), getCurrentRecord().getProgress(),
                getCurrentRecord().getTaskStatus().toString());
    }
}
