/*
 * Declares list commands, each taking an isCluster flag. Where values are varargs, as in lpush and
 * rpush, the flag comes first.
 */
package com.huawei.jredis.client.adpter;

import java.util.List;

/**
 * @see IJRedisClientAdapter
 * 
 */
public interface IListCommand {

    String lpop(String key, boolean isCluster) throws Exception;

    Long lpush(boolean isCluster, String key, String... strings) throws Exception;

    Long llen(String key, boolean isCluster) throws Exception;

    String lset(String key, long index, String value, boolean isCluster) throws Exception;

    String lindex(String key, long index, boolean isCluster) throws Exception;

    /**
     * isbefore chooses whether value is placed before or after pivot.
     */
    Long linsert(String key, boolean isbefore, String pivot, String value, boolean isCluster) throws Exception;

    List<String> lrange(String key, long start, long end, boolean isCluster) throws Exception;

    Long rpush(boolean isCluster, String key, String... strings) throws Exception;

    String rpop(String key, boolean isCluster) throws Exception;
}
