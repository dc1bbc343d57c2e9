package com.huawei.jredis.client.adpter;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

/**
 * 
 * @see IJRedis
 * @see ClientUtil
 */
public class ClusterUtil extends ClientUtil<JedisCluster>{

    public ClusterUtil(Set<HostAndPort> set, int commandTimeout,
            JedisPoolConfig poolconfig) throws Exception {
        super(set, commandTimeout,poolconfig);
    }
    
    private static Logger logger = Logger.getLogger(ClusterUtil.class);

    /**  
     * initial the JedisPool for every Node.
     * @param hashSet the IP and Port of the node.
     * @param timeout the Command time out.
     * @return 0 for SUCCESS,1 for FAILED.    
     */ 
    @Override
    public int initialPools(Set<HostAndPort> hashSet, int timeout,JedisPoolConfig poolconfig) {
        JedisCluster jedisCluster = null;
        Map<String, HWJedisPool> nodes = null;
        
        try{
            
            jedisCluster = new JedisCluster(hashSet,timeout,poolconfig);
            this.cluster = jedisCluster;
            client = new ClusterC(jedisCluster);
            nodes = client.getClusterNodes(null,0);
        } catch(JedisException e ){
            client = null;
            nodes = null;
            logger.error("redis cluster error:"+e.getMessage());
            return 1;
        }
        // a cluster needs at least 3 nodes
        if (null != nodes && nodes.size() >=3){
            logger.info("redis model cluster model;cluster size:"+nodes.size());
            return 0;
        }
        client = null;
        nodes = null;
        logger.error("redis cluster error:at least 3 nodes");
        return 1;
    }

    @Override
    public IClient<JedisCluster> getClient() {

        return client;
    }

}
