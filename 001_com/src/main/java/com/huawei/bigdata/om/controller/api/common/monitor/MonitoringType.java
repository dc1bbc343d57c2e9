package com.huawei.bigdata.om.controller.api.common.monitor;

/**
 * 
 * 监控类型
 * 
 */
public enum MonitoringType
{
    /**
     * HTTP监控方式
     */
    HTTP,
    /**
     * JMX监控方式
     */
    JMX,
    /**
     * 脚本监控方式
     */
    SCRIPT,
    /**
     * PID监控方式
     */
    PID,
    /**
     * 不具备监控的方式
     */
    NA, 

    /**
     * HTTPS监控方式 web界面监控方式
     */
    HTTPS
}
