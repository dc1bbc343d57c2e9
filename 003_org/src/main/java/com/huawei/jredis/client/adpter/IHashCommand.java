/*
 * Declares hash commands. Most of them take an isCluster flag alongside the key, and the flag
 * comes first where a varargs parameter must stay last.
 */
package com.huawei.jredis.client.adpter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @see IJRedisClientAdapter
 * 
 */
public interface IHashCommand {

    String hmset(String key, Map<String, String> hash, boolean isCluster) throws Exception;
    
    Long hset(String key, String field, String value, boolean isCluster) throws Exception;
    
    /**
     * isCluster leads here because fields is varargs, and Java requires varargs to be the last
     * parameter.
     */
    List<String> hmget(boolean isCluster, String key, String... fields) throws Exception;

    Set<String> hkeys(String key, boolean isCluster) throws Exception;

    Long hlen(boolean isCluster, String key, String... fields) throws Exception;

    Long hdel(boolean isCluster, String key, String... fields) throws Exception;

    Boolean hexists(String key, String field, boolean isCluster) throws Exception;

    List<String> hvals(String key, boolean isCluster) throws Exception;

    String hget(String key, String field, boolean isCluster) throws Exception;

    /**
     * Results come back as this package's ScanResult; the second overload also takes this
     * package's ScanParams.
     */
    ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) throws Exception;

    ScanResult<Map.Entry<String, String>> hscan(String key, String cursor , ScanParams params) throws Exception;

    Map<String, String> hgetAll(String key, boolean isCluster)  throws Exception;

    
}
