/*
 * Subclass of JedisCluster that adds no behaviour; its constructor passes the nodes, timeout and
 * redirection limit straight to the parent.
 */
package com.huawei.jredis.client.adpter;

import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * @see JedisCluster
 *
 */
public class HwJedisCluster extends JedisCluster {
    public HwJedisCluster(Set<HostAndPort> nodes, int timeout, int maxRedirections) {
        super(nodes, timeout, maxRedirections);
    }
}
