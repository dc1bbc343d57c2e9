package com.huawei.jredis.client.adpter;

import redis.clients.jedis.JedisPoolConfig;

/**  
 * The pool is for UNI and cluster. 
 *      
 */

public class PoolConfig extends JedisPoolConfig {
}
