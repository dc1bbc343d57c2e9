/*
 * Describes how one data category of a service is restored: the source, the instance group, the
 * snapshots, the tenant, the backup path, the recovery type and a list of source-to-target pairs.
 * Settings that only exist during a run, such as service and role names, local snapshot, service
 * task id and current step status, are marked @JsonIgnore. With FIELD access they are still
 * written to XML; only parent is @XmlTransient. currentStatus is read and written under the
 * object's lock, so threads polling a running recovery see the latest step.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "recoveryConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecoveryConfig {
    @XmlTransient
    @JsonIgnore
    private RecoveryTask parent;

    @JsonIgnore
    private String serviceName;

    @JsonIgnore
    private String roleName;

    private String categoryName;
    private String dataSource;

    private String instanceGroup;

    private String  remoteSnapshot;

    @JsonIgnore
    private String  localSnapshot;

    private String  tanant;

    @JsonIgnore
    private String serviceTaskId;
    @JsonIgnore
    private StepStatus currentStatus = StepStatus.NONE;

    private BackupPath pathConfig;

    /**
     * False by default, so a recovery is not forced unless a caller sets it.
     */
    private boolean forceRecovery = false;

    /**
     * FILE_RECOVERY by default; SNAPSHOT_RECOVERY is the other choice in RecoveryType.
     */
    private RecoveryType recoveryType = RecoveryType.FILE_RECOVERY;

    /**
     * Source-to-target mappings, starting empty rather than null so callers can iterate without a
     * check.
     */
    private List<RecoveryDataPair> dataList = new ArrayList<RecoveryDataPair>();

    public RecoveryConfig() {
    }

    public RecoveryTask getParent() {
        return parent;
    }

    public void setParent(RecoveryTask parent) {
        this.parent = parent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public BackupPath getPathConfig() {
        return pathConfig;
    }

    public void setPathConfig(BackupPath pathConfig) {
        this.pathConfig = pathConfig;
    }

    public String getInstanceGroup() {
        return instanceGroup;
    }

    public void setInstanceGroup(String instanceGroup) {
        this.instanceGroup = instanceGroup;
    }

    public synchronized StepStatus getCurrentStatus() {
        return currentStatus;
    }

    public synchronized void setCurrentStatus(StepStatus currentStatus) {
        this.currentStatus = currentStatus;
    }


    public List<RecoveryDataPair> getDataList() {
        return dataList;
    }

    /**
     * Stores the given list reference, so null replaces the empty default.
     */
    public void setDataList(List<RecoveryDataPair> dataList) {
        this.dataList = dataList;
    }

    public String getRemoteSnapshot() {
        return remoteSnapshot;
    }

    public void setRemoteSnapshot(String remoteSnapshot) {
        this.remoteSnapshot = remoteSnapshot;
    }

    public String getLocalSnapshot() {
        return localSnapshot;
    }

    public void setLocalSnapshot(String localSnapshot) {
        this.localSnapshot = localSnapshot;
    }

    public String getTanant() {
        return tanant;
    }

    public void setTanant(String tanant) {
        this.tanant = tanant;
    }

    public String getServiceTaskId() {
        return serviceTaskId;
    }

    public void setServiceTaskId(String serviceTaskId) {
        this.serviceTaskId = serviceTaskId;
    }

    public boolean isForceRecovery() {
        return forceRecovery;
    }

    public void setForceRecovery(boolean forceRecovery) {
        this.forceRecovery = forceRecovery;
    }

    public RecoveryType getRecoveryType() {
        return recoveryType;
    }

    public void setRecoveryType(RecoveryType recoveryType) {
        this.recoveryType = recoveryType;
    }
}
