package com.huawei.jredis.client.adpter;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * wraps a JedisPool; resources are returned to the pool only when not in cluster mode.
 */
public class HWJedisPool{
    JedisPool pool;
    boolean isCluster = false;
    public HWJedisPool(JedisPool pool){
        this.pool = pool;
        
    }
    public void returnResource(Jedis jedis){
        if (!isCluster){
            pool.returnResource(jedis);
        }
    }
    
    public JedisPool getPool(){
        return pool;
    }
    
    public void setCluster(boolean b){
         isCluster = b;
    }
    
   
}
