/*
 * Adds nothing to Jedis's ScanParams; it gives the type this package's name.
 */
package com.huawei.jredis.client.adpter;

public class ScanParams extends redis.clients.jedis.ScanParams{
}
