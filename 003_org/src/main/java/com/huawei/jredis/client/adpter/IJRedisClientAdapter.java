package com.huawei.jredis.client.adpter;

import java.util.List;

import redis.clients.jedis.SortingParams;

/**
 * combines the command interfaces.
 * 
 */
@Deprecated
public interface IJRedisClientAdapter extends ICommand, IListCommand,
        IZsetCommand, ISetCommand, IHashCommand, IStringCommand {
// only keys

    /**
     * Remove the specified key.
     * 
     * @param key
     * @param isCluster
     * @return Integer reply, specifically: The number of keys removed.
     * @throws Exception
     */
    Long del(String key, boolean isCluster) throws Exception;

    Boolean exists(String key, boolean isCluster) throws Exception;

    Long expire(String key, int seconds, boolean isCluster) throws Exception;

    Long expireAt(String key, long unixTime, boolean isCluster)
            throws Exception;

    Long ttl(String key, boolean isCluster) throws Exception;

    String substr(String key, int start, int end, boolean isCluster)
            throws Exception;

    List<String> sort(String key, boolean isCluster) throws Exception;

    List<String> sort(String key, SortingParams sortingParameters, boolean isCluster)
            throws Exception;

    Long sort(String key, String destination)
            throws Exception;

    Long sort(String key, SortingParams sortingParameters, String destination)
            throws Exception;

    String type(String key, boolean isCluster) throws Exception;

    Long del(boolean isCluster, String... keys) throws Exception;

    String rename(String oldkey, String newkey, boolean isCluster)
            throws Exception;

 // transcation communication

    /**
     * close the connection on the client.
     * 
     * @throws Exception
     */
    void close() throws Exception;

    void sync() throws Exception;

    List<Object> syncAndReturnAll() throws Exception;

    List<Object> syncAndReturn(String[] commands) throws Exception;
}
