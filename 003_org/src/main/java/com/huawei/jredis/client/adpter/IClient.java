package com.huawei.jredis.client.adpter;

import java.util.Map;

/**
 * an interface is for the two Kinds:Single and cluster;in fact ,the Cluster is just a list of Single.
 *
 */
public interface IClient <T> {
    
    /**  
     * the one to be commanded.
     */    
    T getCommandHandler();
    /**  
     * close the client.
     */    
    void close();
    /**  
     * used to get all pools.
     * @param password password for cluster.
     * @return HashMap;use for TEST.    
     */    
    Map<String, HWJedisPool> getClusterNodes(String password,int index);
    boolean releaseJedis();
}
