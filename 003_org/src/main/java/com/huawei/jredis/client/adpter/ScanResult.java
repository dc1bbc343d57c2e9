package com.huawei.jredis.client.adpter;

import java.util.List;

/** A ScanResult is a wrapper for the replies of all the *SCAN commands.
 *
 * @param <T>
 */
public class ScanResult<T> extends redis.clients.jedis.ScanResult<T>{
    /**
     * @param cursor
     * @param results
     */
    public ScanResult(byte[] cursor, List<T> results) {
        super(cursor, results);
    }
    
    public ScanResult(String cursor, List<T> results) {
        super(cursor, results);
    }   
   
}
