/*
 * Enumerates cluster operations, each with a two-digit code and a readable label; ErrorCodeUtils
 * puts the code at the front of every error code it generates and maps some of these codes to
 * their own table of sub-codes.
 */
package com.huawei.bigdata.om.controller.api.common.errorcode;

public enum ClusterActionType {
    CLUSTER_DEFAULT("10", "Cluster default"), 
    CLUSTER_CREATE("11", "Cluster create"), 
    CLUSTER_DELETE("12", "Cluster delete"), 
    CLUSTER_EXPAND("13", "Cluster expand"), 
    CLUSTER_SHRINK("14", "Cluster shrink"), 
    CLUSTER_STOP("15", "Cluster stop"), 
    CLUSTER_RESUME("16", "Cluster resume"),
    CLUSTER_EXPAND_CAPACITY("17", "Cluster expand capacity"),
    CLUSTER_SHRINK_CAPACITY("18", "Cluster shrink capacity"),
    CLUSTER_FORCE_DELETE_NODE("19", "Cluster force delete Node"),
    CLUSTER_START("24","Cluster start"),
    CLUSTER_PATCH_INSTALL("21", "Cluster patch install"),
    CLUSTER_PATCH_UNINSTALL("22", "Cluster patch uninstall"),
    JOB_MANAGMENT("40", "Job managment"),
    INSTANCE_OPERATION("50","Instance stop/start");

    /**
     * Two-digit string, distinct for each constant shown, so the first two digits of a full error
     * code identify one action.
     */
    private String code;
    private String desc;
    
    private ClusterActionType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
    
    public String getCode() {
        return code;
    }
    public String getDesc() {
        return desc;
    }
}
