/*
 * Exposes Redis commands over a Redis Cluster. The constructors validate each node address, then
 * build a ClusterUtil whose client supplies the JedisCluster that every command fetches through
 * getHandler. Most key commands forward one call to that JedisCluster and call releaseJedis on the
 * same client in a finally block, so the release runs whether the command returns or throws. ping,
 * save and bgsave instead loop over every node's pool through onNodes. del with several keys
 * issues one single-key del per key, and rename and randomKey always throw. The scan methods
 * rewrap Jedis scan results into this package's ScanResult.
 */
package com.huawei.jredis.client.adpter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Tuple;

/**
 * @see IJRedisClientAdapter
 * 
 */
public class ClusterClient implements IJRedis<JedisCluster> {
    /**
     * Shared by all instances; check logs each rejected address here before throwing, so a failure
     * reaches both the log and the caller.
     */
    private static Logger logger = Logger.getLogger(ClusterClient.class);
    
    /**
     * Set once in the constructor. Every command reaches the cluster through poolAdp.getClient(),
     * both to get the JedisCluster and to call releaseJedis afterwards.
     */
    ClientUtil<JedisCluster> poolAdp;
    
    public static boolean supportCluster = true;
    /**
     * 
     * @param set the nodes of the Cluster.
     * @throws Exception if the input is invalid
     */
    public ClusterClient(Set<HostAndPort> set) throws Exception{
        // Uses IJRedis.TIMEOUT, 2000, as the command timeout, and a fresh PoolConfig, which adds
        // nothing to the JedisPoolConfig defaults.
        this(set,TIMEOUT,new PoolConfig());
    }
    /**
     * 
     * @param set the nodes of the Cluster.
     * @throws Exception if the input is invalid
     */
    public ClusterClient(Set<HostAndPort> set,JedisPoolConfig poolconfig) throws Exception{
        // Same as the three-argument constructor, but with the caller's pool settings and the 2000
        // default timeout.
        this (set,TIMEOUT,poolconfig);
    }
    
    /**
     * the constructor.
     * @param set the nodes of the Cluster.
     * @param timeout the command timeout.
     * @throws Exception if the input is invalid
     */
    public ClusterClient(Set<HostAndPort> set,int timeout,JedisPoolConfig poolconfig) throws Exception{
        
        // Validation runs first, so a bad host or port throws before ClusterUtil is constructed.
        check (set);
        poolAdp = new ClusterUtil(set,timeout,poolconfig);
    }
    
    /**
     * check the Ip and port of the input.
     * @param set the nodes of the Cluster.
     * @throws Exception if the input is invalid.
     */
    private void check(Set<HostAndPort> set)throws Exception{
        // An empty set loops zero times, so check throws nothing for it.
        for (HostAndPort hp:set){
            String ip = hp.getHost();
            int port = hp.getPort();
            // Null is tested before isEmpty, so a null host gets this message rather than a
            // NullPointerException.
            if (null == ip ||ip.isEmpty()){
                logger.error("The input parameter ip:"+ip+"is null or empty.");
                throw new Exception("The input parameter ip:"+ip+"is null or empty.");
            }
            // dotted IPv4 address
            String ipRegex ="\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";
            if (! ip.matches(ipRegex)){
                logger.error("The input parameter ip:"+ip+" error.");
                throw new Exception("The input parameter ip:"+ip+" error.");
            }
            // The range is inclusive, so ports 0 and 65535 are accepted while -1 and 65536 throw.
            if (port<0 || port>65535){
                logger.error("The input parameter port:"+port+" error.");
                throw new Exception("The input parameter port:"+port+" error.");
            }
        }
    }
    
    /**
     * Shutdown is delegated to the client held by poolAdp; this class keeps no other connection to
     * close.
     */
    public void closed(){
        poolAdp.getClient().close();
    }
    
    /**
     * This pattern is shared by most methods below: fetch the JedisCluster afresh, run one
     * command, and call releaseJedis in finally so it runs even when the command throws.
     */
    public String set(String key, String value)  throws Exception{
        try{
            return getHandler().set(key, value);
        } finally {
            // The boolean from releaseJedis is ignored. If the release itself throws, that
            // exception replaces the command's result or exception.
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * nxxx and expx go to Redis unchanged. NX sets only if the key is absent and XX only if it is
     * present; EX counts time in seconds and PX in milliseconds.
     */
    public String set(String key,  String value, String nxxx, String expx, long time)  throws Exception{
        return getHandler().set(key, value, nxxx, expx, time);
    }
    
    
    /**
     * Returns null for a missing key, since Redis GET replies nil.
     */
    public String get(String key)  throws Exception{
        try {
            return getHandler().get(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long del(String key)  throws Exception{
        try {
            return getHandler().del(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Boolean exists(String key)  throws Exception{
        try {
            return getHandler().exists(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * Redis treats a missing key as 0, so the first incr returns 1 and the first decr returns -1.
     */
    public Long incr(String key)  throws Exception{
        try {
            return getHandler().incr(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long decr(String key)  throws Exception{
        try {
            return getHandler().decr(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long hset(String key, String field, String value)  throws Exception{
        try {
            return getHandler().hset(key, field, value);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public String hget(String key, String field)  throws Exception{
        try {
            return getHandler().hget(key, field);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public String lpop(String key)  throws Exception{
        try {
            return getHandler().lpop(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long llen(String key)  throws Exception{
        try {
            return getHandler().llen(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * The returned list follows the order of fields, with null for each field that does not exist.
     */
    public List<String> hmget(String key, String ... fields)  throws Exception{
        try {
            return getHandler().hmget(key, fields);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public String hmset(String key, Map<String, String> hash)  throws Exception{
        try {
            return getHandler().hmset(key, hash);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long hlen(String key)  throws Exception{
        try {
            return getHandler().hlen(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Set<String> hkeys(String key)  throws Exception{
        try {
            return getHandler().hkeys(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public List<String> hvals(String key)  throws Exception{
        try {
            return getHandler().hvals(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * Returns how many of the listed fields existed and were removed.
     */
    public Long hdel(String key, String... field)  throws Exception{
        try {
            return getHandler().hdel(key, field);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Boolean hexists(String key, String field)  throws Exception{
        try {
            return getHandler().hexists(key, field);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * Returns the list length after the push. On an empty list, pushing "a","b" gives 2 with "b"
     * at the tail.
     */
    public Long rpush(String key, String ... strings)  throws Exception{
        try {
            return getHandler().rpush(key, strings);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public String rpop(String key)  throws Exception{
        try {
            return getHandler().rpop(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long sadd(String key, String... members)  throws Exception{
        try {
            return getHandler().sadd(key, members);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * Unlike the key commands, this runs on every node through onNodes; the finally release still
     * runs afterwards.
     */
    public String ping()  throws Exception{
        try {
            return onNodes(Jedis::ping);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public  String save()  throws Exception{
        try {
            return onNodes(Jedis::save);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public String bgsave()  throws Exception{
        try {
            return onNodes(Jedis::bgsave);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    // ping, save and bgsave are node commands: run on every node of the cluster, the last reply is returned.
    private String onNodes(Function<Jedis, String> command) {
        // Stays null when the cluster map has no nodes.
        String reply = null;
        // getClusterNodes maps each known node address to its JedisPool, so the loop reaches every
        // node the JedisCluster currently knows.
        for (JedisPool pool : getHandler().getClusterNodes().values()) {
            // try-with-resources closes each Jedis, which returns it to its pool before the next
            // node is tried.
            try (Jedis jedis = pool.getResource()) {
                // Each reply overwrites the previous one. If any node throws, the loop stops and
                // later nodes are not reached.
                reply = command.apply(jedis);
            }
        }
        // With three nodes answering PONG, the third PONG is returned; which node comes last
        // follows the map's iteration order.
        return reply;
    }
    
    public String type(String key)  throws Exception{
        try {
            return getHandler().type(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long del(String... keys) throws Exception{
        Long num = 0L;
        for (String key : keys) {
            // Deletes one key per call, so keys in different hash slots can all be removed, but
            // not atomically. For keys "a", "b", "c" where only a and c exist, the sum is 1 + 0 +
            // 1 = 2.
            num += del(key);
        }
        return num;
    }
    
    /**
     * seconds counts from now. Redis returns 1 when the timeout was set and 0 when the key does
     * not exist.
     */
    public Long expire(String key, int seconds)  throws Exception{
        try {
            return getHandler().expire(key, seconds);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * unixTime is an absolute time in seconds since the epoch.
     */
    public Long expireAt(String key, long unixTime) throws Exception{
        try {
            return getHandler().expireAt(key, unixTime);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Set<String> smembers(String key)  throws Exception{
        try {
            return getHandler().smembers(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long zadd(String key, double score, String member) throws Exception{
        try {
            return getHandler().zadd(key, score, member);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long zadd(String key, Map<String, Double> scoreMembers)  throws Exception{
        try {
            return getHandler().zadd(key, scoreMembers);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * start and end are inclusive ranks, and negative values count from the end, so 0 to -1
     * returns the whole set ordered by score.
     */
    public Set<String> zrange(String key, long start, long end) throws Exception{
        try {
            return getHandler().zrange(key, start, end);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    
    public List<String> sort(String key) throws Exception{
        try {
            return getHandler().sort(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * Each element is pushed to the head in turn, so pushing "a","b" leaves "b" first.
     */
    public Long lpush(String key, String[] strings)  throws Exception{
        try {
            return getHandler().lpush(key, strings);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public List<String> sort(String key, SortingParams sortingParameters)  throws Exception{
        try {
            return getHandler().sort(key, sortingParameters);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    /**
     * Redis replies -1 when the key has no expiry and -2 when the key does not exist.
     */
    public Long ttl(String key) throws Exception{
        try {
            return getHandler().ttl(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public String getSet(String key, String value)  throws Exception{
        try {
            return getHandler().getSet(key, value);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long incrBy(String key, long integer) throws Exception{
        try {
            return getHandler().incrBy(key, integer);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long append(String key, String value) throws Exception{
        try {
            return getHandler().append(key, value);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * start and end are inclusive offsets, and negative values count from the end of the string.
     */
    public String substr(String key, int start, int end)  throws Exception{
        try {
            return getHandler().substr(key, start, end);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    /**
     * RENAME is not offered here; every call throws without contacting the cluster.
     */
    public String rename(String oldkey, String newkey)  throws Exception{
        throw new Exception("HW:invalid command rename for cluster model");
    }
    
    /**
     * Every call throws without contacting the cluster.
     */
    public String randomKey()  throws Exception{
        throw new Exception("HW:invalid command randomKey for cluster model");
    }
    
    public String lset(String key, long index, String value)  throws Exception{
        try {
            return getHandler().lset(key, index, value);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }

    /**
     * Called anew by every command rather than cached, so each command uses whatever handler the
     * client holds at that moment.
     */
    @Override
    public JedisCluster getHandler() {

        return poolAdp.getClient().getCommandHandler();
    }  
    
    /**
     * Declares no checked exception, unlike most methods here; the release pattern is the same.
     */
    public Long scard(String key) {
        try {
            return getHandler().scard(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
   
    public String spop(String key) throws Exception {
        try {
            return getHandler().spop(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public Long srem(String key, String[] member) {
        try {
            return getHandler().srem(key, member);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }

    
    public Boolean sismember(String key, String member) {
        try {
            return getHandler().sismember(key, member);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
    
    public String lindex(String key, long index) {
        try {
            return getHandler().lindex(key, index);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
   
    public Long linsert(String key, boolean isbefore, String pivot, String value) {
        
        // isbefore true inserts value before the first occurrence of pivot, and false inserts it
        // after.
        BinaryClient.LIST_POSITION where = isbefore?BinaryClient.LIST_POSITION.BEFORE:BinaryClient.LIST_POSITION.AFTER;
        
        try {
            // Redis returns the new length, -1 when pivot is not found and 0 when the key does not
            // exist.
            return getHandler().linsert(key, where, pivot, value);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }
 
    /**
     * The cursor starts at "0"; a returned cursor of "0" ends the iteration.
     */
    public ScanResult<Map.Entry<String, String>>  hscan(String key, String cursor) {
        return hwhscan(key,cursor);
        
    }
    public ScanResult<Tuple> zscan(String key, String cursor) {
        return hwzscan(key,cursor);
        
    }
    
    public ScanResult<Tuple> hwzscan(String key, String cursor) {
        
        // Jedis's own ScanResult is rewrapped into this package's type, keeping the string form of
        // the cursor and the same result list.
        redis.clients.jedis.ScanResult<Tuple> re = getHandler().zscan(key, cursor);
      
        return new ScanResult<Tuple>(re.getStringCursor(), re.getResult());
    }
    
    public ScanResult<Map.Entry<String, String>>  hwhscan(String key, String cursor) {
        // Same rewrapping as hwzscan, applied to hash field/value entries.
        redis.clients.jedis.ScanResult<Map.Entry<String, String>> re = getHandler().hscan(key, cursor);
      
        return new ScanResult<Map.Entry<String, String>>(re.getStringCursor(), re.getResult());
    }
    
    public ScanResult<String> hwsscan(String key, String cursor) {
        // Set counterpart of hwzscan; this class exposes sscan only under this name.
        redis.clients.jedis.ScanResult<String> re = getHandler().sscan(key, cursor);
      
        return new ScanResult<String>(re.getStringCursor(), re.getResult());
    }

    public Map<String, String> hgetAll(String key) {
        try {
            // A missing key gives an empty map.
            return getHandler().hgetAll(key);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
    }

    public List<String> lrange(String key, long start, long end) {
        try {
            // Both bounds are inclusive, so 0 to -1 returns the whole list.
            return getHandler().lrange(key, start, end);
        } finally {
            poolAdp.getClient().releaseJedis();
        }
        
    }


}
