/*
 * Declares set commands with an isCluster flag; sadd and srem put it first because their member
 * lists are varargs.
 */
package com.huawei.jredis.client.adpter;

import java.util.Set;

/**
 * @see IJRedisClientAdapter
 * 
 */
public interface ISetCommand {
    Long sadd(boolean isCluster, String key, String... members) throws Exception;

    Set<String> smembers(String key, boolean isCluster) throws Exception;

    Long scard(String key, boolean isCluster) throws Exception;

    String spop(String key, boolean isCluster) throws Exception;

    Long srem(boolean isCluster, String key, String... member) throws Exception;

    Boolean sismember(String key, String member, boolean isCluster) throws Exception;
}
