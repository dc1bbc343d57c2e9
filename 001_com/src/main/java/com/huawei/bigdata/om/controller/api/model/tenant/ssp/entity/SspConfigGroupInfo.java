/*
 * Pairs an isolation group name with its schedule settings and supports copying through clone. The
 * constructor takes both values up front, and the setters can replace either one later.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity;

import org.briteria.framework.log.AppLogger;

/**
 * 隔离组基本信息
 * 
 */
public class SspConfigGroupInfo implements Cloneable {

    /**
     * 日志
     */
    protected static final AppLogger LOG = AppLogger.getInstance(SspConfigGroupInfo.class);

    /**
     * 隔离组名
     */
    private String groupName;

    /**
     * 调度设置
     */
    private SspScheduleConfiguration scheduleConfiguration;

    public SspConfigGroupInfo(String groupName, SspScheduleConfiguration scheduleConfiguration) {
        this.groupName = groupName;
        this.scheduleConfiguration = scheduleConfiguration;
    }

    /**
     * 获取隔离组名称
     * 
     * @return 隔离组名称
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * 设置隔离组名称
     * 
     * @param groupName 隔离组名称
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * 获取调度设置
     * 
     * @return 调度设置
     */
    public SspScheduleConfiguration getScheduleConfiguration() {
        return scheduleConfiguration;
    }

    /**
     * 设置调度设置
     * 
     * @param scheduleConfiguration 调度设置
     */
    public void setScheduleConfiguration(SspScheduleConfiguration scheduleConfiguration) {
        this.scheduleConfiguration = scheduleConfiguration;
    }

    @Override
    public SspConfigGroupInfo clone() throws CloneNotSupportedException {
        // The object returned by super.clone() is discarded; because the class implements
        // Cloneable, this call does not throw.
        super.clone();
        // The copy shares the group name string but holds the object returned by
        // SspScheduleConfiguration.clone; a null schedule configuration makes this line throw
        // NullPointerException.
        return new SspConfigGroupInfo(this.groupName, this.scheduleConfiguration.clone());
    }
}
