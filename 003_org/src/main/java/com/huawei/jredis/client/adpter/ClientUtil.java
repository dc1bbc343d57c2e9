package com.huawei.jredis.client.adpter;

import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPoolConfig;

/**
 * holds the handler and the client of a redis deployment; the subclass builds them in initialPools.
 * 
 * @see ClusterUtil
 */
public abstract class ClientUtil<T> {

    protected T cluster;

    protected IClient<T> client;

    /**
     * @param set the nodes.
     * @param timeout the command timeout.
     * @throws Exception if the pools can not be initialed.
     */
    public ClientUtil(Set<HostAndPort> set, int timeout, JedisPoolConfig poolconfig) throws Exception {
        if (0 != initialPools(set, timeout, poolconfig)) {
            throw new Exception("HW:initial the redis pools failed.");
        }
    }

    /**
     * initial the JedisPool for every Node.
     * @return 0 for SUCCESS,1 for FAILED.
     */
    public abstract int initialPools(Set<HostAndPort> set, int timeout, JedisPoolConfig poolconfig);

    public abstract IClient<T> getClient();
}
