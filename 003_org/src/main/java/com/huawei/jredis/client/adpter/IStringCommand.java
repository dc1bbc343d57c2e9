/*
 * Declares string commands. All except mset and mget take a trailing isCluster flag and declare
 * checked exceptions.
 */
package com.huawei.jredis.client.adpter;

import java.util.List;

/**
 * @see IJRedisClientAdapter
 * 
 */
public interface IStringCommand {
       
    /**
     * Arguments alternate key, value, key, value, as in Redis MSET.
     */
    String mset(String... keysvalues);
    
    List<String> mget(String... keys);

    String set(String key,  String value, boolean isCluster)  throws Exception;
        
    String set(String key,  String value, String nxxx, String expx, long time, boolean isCluster) throws Exception;
    
    String get(String key, boolean isCluster) throws Exception;

    String getSet(String key, String value, boolean isCluster) throws Exception;
    
    Long decr(String key, boolean isCluster) throws Exception;
    
    Long incrBy(String key, long integer, boolean isCluster) throws Exception;
    
    Long incr(String key, boolean isCluster) throws Exception;
    Long append(String key, String value, boolean isCluster) throws Exception;
}
