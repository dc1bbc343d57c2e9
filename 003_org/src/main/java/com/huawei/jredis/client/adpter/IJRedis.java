package com.huawei.jredis.client.adpter;

/**
 * an interface for the SingleClient and ClusterClient.
 * the two Client are based on the SDKS JEDIS ;
 */
public interface IJRedis <T>{
    
    // the default command timeout.
    static final int TIMEOUT = 2000;
    
    /**  
     * 
     * @return the Handler of the Single Or Cluster,now it is JEDIS.
     */    
    public T getHandler();
    
}
