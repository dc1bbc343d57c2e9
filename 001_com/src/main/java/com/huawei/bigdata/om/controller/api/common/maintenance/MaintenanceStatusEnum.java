/*
 * Lists the four states of a maintenance task and maps a numeric ordinal back to one of them.
 */
package com.huawei.bigdata.om.controller.api.common.maintenance;

/**
 * 运维任务状态枚举
 */
public enum MaintenanceStatusEnum {
    /***
     *  COMPLETE，运行完毕
     */
    COMPLETE,
    
    /**
     * IN_PROGRESS，正在执行
     */
    IN_PROGRESS,
    
    /**
     * FAILED，执行失败
     */
    FAILED,
    
    /**
     *  TO_SEND，还未启动
     */
    TO_SEND;
    
    /**
     * 将序号转换为状态，超出范围时返回IN_PROGRESS
     * 
     * @param status 状态序号
     * @return 状态
     */
    public static MaintenanceStatusEnum toMaintenanceStatus(int status)
    {
        // Ordinals follow declaration order, so 0 gives COMPLETE and 3 gives TO_SEND, while 4 or
        // more gives IN_PROGRESS.
        if (status < MaintenanceStatusEnum.values().length) {
            return MaintenanceStatusEnum.values()[status];
        }
        return IN_PROGRESS;
    }

}
