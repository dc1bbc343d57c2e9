package com.huawei.jredis.client.adpter;

/**
 * @see IJRedisClientAdapter
 * 
 */
public interface ICommand {
    
    /**  
     * ping the Redis server.
     * @return the reply of PING.    
     * @throws Exception 
     */    
    String ping() throws Exception;
    
    /**  
     * Save the DB.    
     * @throws Exception 
     */    
    String save() throws Exception;
    
    /**  
     * Save the DB in background.the OK code is reply immediately.    
     * @throws Exception 
     */    
    String bgsave() throws Exception;
    
    /**  
     * return a random key.
     * @throws Exception
     */
    String randomKey() throws Exception;
}
