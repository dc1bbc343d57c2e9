/*
 * Starts three redis-server processes in cluster mode on free loopback ports, joins them with
 * redis-cli, then drives ClusterClient and ClusterUtil against them. The static client and the
 * lists of processes and nodes are shared by all tests, so each test keeps to its own key prefix.
 * startCluster must finish before any test, and stopCluster closes the client before stopping the
 * servers. The helpers pick ports whose cluster bus port is also free and poll each server until
 * it answers as expected.
 */
package com.huawei.jredis.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.huawei.jredis.client.adpter.ClusterClient;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * The cluster client and batchDelete against a 3-master redis cluster of Debian's redis-server on
 * 127.0.0.1, started on free ports.
 */
public class RedisClusterTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every started server is kept here so teardown can stop them even when setup failed halfway.
     */
    private static final List<Process> SERVERS = new ArrayList<Process>();

    /**
     * The nodes' addresses, used both for the create command and for the client.
     */
    private static final Set<HostAndPort> NODES = new HashSet<HostAndPort>();

    /**
     * Stays null until setup succeeds, which is why teardown checks it.
     */
    private static ClusterClient client;

    @BeforeClass
    public static void startCluster() throws Exception {
        List<String> create = new ArrayList<String>(Arrays.asList("redis-cli", "--cluster", "create"));
        for (int port : freePorts(3)) {
            File dir = tmp.newFolder("node" + port);
            // An empty --save and appendonly no keep the node from writing data to disk; each node
            // gets its own dir, where it also keeps its cluster config file.
            ProcessBuilder pb = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1",
                "--cluster-enabled", "yes", "--dir", dir.getPath(), "--save", "", "--appendonly", "no");
            SERVERS.add(pb.redirectErrorStream(true).redirectOutput(new File(dir, "log")).start());
            NODES.add(new HostAndPort("127.0.0.1", port));
            create.add("127.0.0.1:" + port);
            // Each node must answer PING before the next one starts, so redis-cli never meets a
            // node still booting.
            waitFor(port, "PONG");
        }
        // Accepts the proposed slot layout without the interactive prompt, which would otherwise
        // block the process.
        create.add("--cluster-yes");
        Process cli = new ProcessBuilder(create).redirectErrorStream(true)
            .redirectOutput(tmp.newFile("create.log")).start();
        assertEquals("redis-cli --cluster create", 0, cli.waitFor());
        // Slot assignment reaches the nodes at different times, so the client is made only after
        // every node reports cluster_state:ok.
        for (HostAndPort node : NODES) {
            waitFor(node.getPort(), "cluster_state:ok");
        }
        client = new ClusterClient(NODES);
    }

    @AfterClass
    public static void stopCluster() throws InterruptedException {
        if (client != null) {
            client.closed();
        }
        // destroy alone may return before the process exits; waiting keeps the temporary folder
        // from being removed under a running server.
        for (Process server : SERVERS) {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void commandsRunOnTheCluster() throws Exception {
        assertEquals("PONG", client.ping());
        assertEquals("OK", client.set("cmd:s", "v1"));
        assertEquals("v1", client.get("cmd:s"));
        assertEquals("OK", client.set("cmd:nx", "a", "NX", "EX", 100));
        // NX on a key that already exists sets nothing and returns null.
        assertNull(client.set("cmd:nx", "b", "NX", "EX", 100));
        long ttl = client.ttl("cmd:nx");
        // An expiry of 100 s was set just before, so the remaining ttl must be positive and at
        // most 100.
        assertTrue("ttl " + ttl, ttl > 0 && ttl <= 100);

        client.hset("cmd:h", "f", "hv");
        assertEquals("hv", client.hget("cmd:h", "f"));
        assertEquals("hv", client.hscan("cmd:h", "0").getResult().get(0).getValue());

        client.rpush("cmd:l", "a", "c");
        // Inserting b before c in the list [a, c] gives a length of 3.
        assertEquals(Long.valueOf(3), client.linsert("cmd:l", true, "c", "b"));
        assertEquals(Arrays.asList("a", "b", "c"), client.lrange("cmd:l", 0, -1));

        // Members added out of order must come back sorted by score.
        client.zadd("cmd:z", 2, "two");
        client.zadd("cmd:z", 1, "one");
        assertEquals(Arrays.asList("one", "two"), new ArrayList<String>(client.zrange("cmd:z", 0, -1)));

        // only the keys that existed count as deleted
        assertEquals(Long.valueOf(2), client.del("cmd:s", "cmd:h", "cmd:missing"));
    }

    @Test
    public void refusesRenameAndNonIpv4Host() {
        try {
            // rename is expected to be refused with this exact message, whatever the keys hold.
            client.rename("cmd:s", "cmd:t");
            fail("rename ran");
        } catch (Exception e) {
            assertEquals("HW:invalid command rename for cluster model", e.getMessage());
        }
        try {
            // The port belongs to a live node, so the failure must come from the host being a name
            // rather than an IPv4 address.
            new ClusterClient(Collections.singleton(new HostAndPort("localhost", NODES.iterator().next().getPort())));
            fail("host name taken");
        } catch (Exception e) {
            assertEquals("The input parameter ip:localhost error.", e.getMessage());
        }
    }

    @Test
    public void batchDeleteRemovesMatchingKeysOnEveryNode() throws Exception {
        JedisCluster cluster = client.getHandler();
        // 300 keys per prefix fall into many hash slots and so reach all three masters.
        for (int i = 0; i < 300; i++) {
            cluster.set("batch:del:" + i, "x");
            cluster.set("batch:keep:" + i, "x");
        }
        ClusterUtil util = new ClusterUtil(cluster);
        try {
            util.batchDelete("batch:del:*", 1);
        } finally {
            // close runs even when batchDelete throws.
            util.close();
        }
        // Every key of the deleted prefix must be gone and every key of the kept prefix must
        // remain.
        for (int i = 0; i < 300; i++) {
            assertFalse("batch:del:" + i, cluster.exists("batch:del:" + i));
            assertTrue("batch:keep:" + i, cluster.exists("batch:keep:" + i));
        }
    }

    /**
     * Binding port 0 lets the system pick a port; the socket is closed again right away so redis
     * can take it.
     */
    private static List<Integer> freePorts(int count) throws IOException {
        List<Integer> ports = new ArrayList<Integer>();
        while (ports.size() < count) {
            int port;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            // the cluster bus listens on port + 10000
            if (port + 10000 < 65536 && !ports.contains(port) && isFree(port + 10000)) {
                ports.add(port);
            }
        }
        return ports;
    }

    /**
     * A port counts as free when a loopback socket can bind it at this moment.
     */
    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls every 100 ms for up to 30 s; a wanted reply starting with "cluster" is looked for in
     * CLUSTER INFO, any other in the PING reply.
     */
    private static void waitFor(int port, String reply) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                String got = reply.startsWith("cluster") ? jedis.clusterInfo() : jedis.ping();
                if (got.contains(reply)) {
                    return;
                }
            } catch (RuntimeException e) {
                // Connection errors are retried until the deadline, then rethrown as they are.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            // A server that answers but never with the wanted text fails the test once the
            // deadline passes.
            if (System.currentTimeMillis() > end) {
                fail("redis on port " + port + " gave no " + reply);
            }
            Thread.sleep(100);
        }
    }
}
