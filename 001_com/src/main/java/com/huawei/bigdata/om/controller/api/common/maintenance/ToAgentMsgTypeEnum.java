package com.huawei.bigdata.om.controller.api.common.maintenance;

/**
 * 发送到Agent消息的类型
 */
public enum ToAgentMsgTypeEnum {

    /**
     * QUERY，查询任务状态
     */
    QUERY,
    
    /**
     * EXCUTE，执行任务
     */
    EXCUTE
}
