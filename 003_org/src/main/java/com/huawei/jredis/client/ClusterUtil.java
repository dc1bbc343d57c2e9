/*
 * Deletes every key that matches a pattern from all nodes of a Redis cluster, running
 * scan-and-delete tasks on a fixed pool of ten threads. batchDelete submits one task per node per
 * pass and waits on a shared latch until all of them finish. It then reports an error only for a
 * node whose passes all failed. Each task walks its node's keyspace with SCAN and queues DEL
 * commands in a pipeline that is flushed in batches. close shuts the pool down.
 */
package com.huawei.jredis.client;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisException;

public class ClusterUtil implements Closeable {
    private JedisCluster jedisCluster;

    private ExecutorService threadPool;

    private static final int SCAN_COUNT = 1000;

    // 重要! redis server pipeline 不要太大
    private static final int BATCH_SUBMIT_NUM = 10000;

    public ClusterUtil(JedisCluster jedisCluster) {
        this.jedisCluster = jedisCluster;
        // With ten threads, at most ten tasks run at once; the rest wait in the pool's queue.
        this.threadPool = Executors.newFixedThreadPool(10);
    }

    @Override
    public void close() {
        if (threadPool != null) {
            // shutdown lets already-submitted tasks finish, but later submit calls from
            // batchDelete throw RejectedExecutionException.
            threadPool.shutdown();
        }
    }

    /**
     * batch delete
     * 
     * @param pattern key pattern
     * @param tryTimes number of delete passes over each serving node
     */
    public void batchDelete(String pattern, int tryTimes) {
        if (tryTimes <= 0) {
            throw new IllegalArgumentException("tryTimes must be greater than or equal to 0");
        }
        // COUNT is a hint for each SCAN call, not a limit on how many keys are deleted in total.
        ScanParams scanRarams = new ScanParams().match(pattern).count(SCAN_COUNT);
        Collection<JedisPool> pools = jedisCluster.getClusterNodes().values();

        // One count per task. For example, 3 nodes and tryTimes 2 give a latch of 6, and await
        // returns once all six tasks have counted down, whether they failed or not.
        CountDownLatch latch = new CountDownLatch(pools.size() * tryTimes);
        List<DelRunnable> tasks = new ArrayList<DelRunnable>();
        try {
            for (int i = 0; i < tryTimes; i++) {
                for (JedisPool jedisPool : pools) {
                    DelRunnable task = new DelRunnable(jedisPool, scanRarams, latch);
                    tasks.add(task);
                    // All passes are submitted at once, so the passes over one node may run at the
                    // same time rather than one after another.
                    threadPool.submit(task);
                }
            }
            latch.await();
            // A node fails only when every pass over it failed; task i * pools.size() + j is pass i
            // over node j.
            for (int j = 0; j < pools.size(); j++) {
                int i = 0;
                while (i < tryTimes && tasks.get(i * pools.size() + j).failure != null) {
                    i++;
                }
                if (i == tryTimes) {
                    // Example: with 3 nodes and tryTimes 2, node 1 is covered by tasks 1 and 4. If
                    // both failed, the exception from task 1, its first pass, is thrown.
                    throw new JedisException(tasks.get(j).failure);
                }
            }
        } catch (InterruptedException e) {
            throw new JedisException(e);
        }
    }

    private static class DelRunnable implements Runnable {
        private JedisPool jedisPool;

        private ScanParams scanRarams;

        private CountDownLatch latch;

        /**
         * volatile together with the latch makes the value written by the worker thread visible to
         * batchDelete after await returns.
         */
        private volatile Exception failure;

        public DelRunnable(JedisPool jedisPool, ScanParams scanRarams, CountDownLatch latch) {
            this.jedisPool = jedisPool;
            this.scanRarams = scanRarams;
            this.latch = latch;
        }

        @Override
        public void run() {
            Jedis scanClient = null;
            Jedis pipelineClient = null;
            try {
                scanClient = jedisPool.getResource();
                // Two connections are used, so SCAN replies are read on one while DEL commands
                // queue on the other's pipeline.
                pipelineClient = jedisPool.getResource();

                Pipeline pipeline = pipelineClient.pipelined();

                String strCursor = "0";
                long delCount = 0;
                do {
                    ScanResult<String> scanResult = scanClient.scan(strCursor, scanRarams);
                    strCursor = scanResult.getStringCursor();
                    List<String> keys = scanResult.getResult();

                    if (keys.isEmpty()) {
                        // continue in a do-while jumps to the cursor test, so an empty page still
                        // advances the scan.
                        continue;
                    }

                    for (String key : keys) {
                        pipeline.del(key);
                        delCount++;
                        if (delCount % BATCH_SUBMIT_NUM == 0) {
                            // Flushes after every 10000 queued deletes. For example, 25000 keys
                            // are flushed at 10000 and 20000, and the final sync below sends the
                            // last 5000.
                            pipeline.sync();
                        }
                    }

                } while (!"0".equals(strCursor));

                // When the count is zero or an exact multiple of the batch size, everything is
                // already flushed and no final sync is needed.
                if (delCount % BATCH_SUBMIT_NUM != 0) {
                    pipeline.sync();
                }
            } catch (Exception e) {
                // the failure is recorded for the caller; the latch is still released below
                failure = e;
            } finally {
                // Counting down in finally means a failed task still releases batchDelete.
                latch.countDown();
                close(scanClient);
                close(pipelineClient);
            }
        }

        private void close(Jedis jedis) {
            // Close errors are ignored so they cannot replace the recorded failure or stop the
            // second client from being closed.
            try {
                if (jedis != null) {
                    jedis.close();
                }
            } catch (Exception err) {
            }
        }
    }
}
