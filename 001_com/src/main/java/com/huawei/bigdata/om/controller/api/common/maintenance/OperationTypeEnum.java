package com.huawei.bigdata.om.controller.api.common.maintenance;

/**
 * 操作类型
 */
public enum OperationTypeEnum {
    /**
     * SYN，同步执行
     */
    SYN,
    
    /**
     * ASYN，异步执行
     */
    ASYN,
    
    /**
     * TASK，异步批量执行
     */
    TASK,
    
    /**
     * CANCEL，取消运维
     */
    CANCEL
}
