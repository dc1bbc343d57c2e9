package com.huawei.jredis.client.adpter;

import java.util.Map;
import java.util.Set;

/**
 * @see IJRedisClientAdapter
 * 
 */
public interface IZsetCommand {
    Long zadd(String key, double score, String member, boolean isCluster) throws Exception;
    //ZADD:Add the specified member to the sorted set stored at key. 
    //If member is already a member of the sorted set the score is updated and the element reinserted into the right position to ensure the correct ordering.
    Long zadd(String key, Map<String, Double> scoreMembers, boolean isCluster) throws Exception;
    // The above execution returns the total number of elements added to the sorted set (not including member elements already existing for which the score was updated)
    Set<String> zrange(String key, long start, long end, boolean isCluster) throws Exception; 
}
