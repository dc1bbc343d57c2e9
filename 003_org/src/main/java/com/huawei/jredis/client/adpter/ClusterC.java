package com.huawei.jredis.client.adpter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

/**
 * the cluster kind of IClient: commands go to the JedisCluster, which takes and returns the connections itself.
 * 
 * @see ClusterUtil
 */
public class ClusterC implements IClient<JedisCluster> {
    private static Logger logger = Logger.getLogger(ClusterC.class);

    private JedisCluster cluster;

    public ClusterC(JedisCluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public JedisCluster getCommandHandler() {
        return cluster;
    }

    @Override
    public void close() {
        try {
            cluster.close();
        } catch (IOException e) {
            logger.error("close redis cluster error:" + e.getMessage());
        }
    }

    /**
     * the pools of the nodes the cluster knows, by "host:port"; they are made with the cluster's own
     * password and settings, so password and index are not used here.
     */
    @Override
    public Map<String, HWJedisPool> getClusterNodes(String password, int index) {
        Map<String, HWJedisPool> nodes = new HashMap<String, HWJedisPool>();
        for (Map.Entry<String, JedisPool> node : cluster.getClusterNodes().entrySet()) {
            HWJedisPool pool = new HWJedisPool(node.getValue());
            pool.setCluster(true);
            nodes.put(node.getKey(), pool);
        }
        return nodes;
    }

    /**
     * nothing to release: the cluster returns every connection after each command.
     */
    @Override
    public boolean releaseJedis() {
        return true;
    }
}
