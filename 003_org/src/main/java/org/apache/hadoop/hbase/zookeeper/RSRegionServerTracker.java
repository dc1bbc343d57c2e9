package org.apache.hadoop.hbase.zookeeper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.ServerName;
import org.apache.yetus.audience.InterfaceAudience;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks server changes using ZooKeeper watchers. Maintains a set of host names and
 * IP addresses of the region servers registered in ZooKeeper.
 *
 */
@InterfaceAudience.Private
public class RSRegionServerTracker extends ZKListener {
  private static final Logger LOG = LoggerFactory.getLogger(RSRegionServerTracker.class);
  // Host names and IP addresses of the registered region servers
  private final Set<String> regionServers = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private Server server;

  /**
   * Constructor.
   * @param watcher              watcher of zk cluster
   * @param server               Server associated with this tracker is on.
   */
  public RSRegionServerTracker(ZKWatcher watcher, Server server) {
    super(watcher);
    this.server = server;
  }

  /**
   * Starts the tracking of online RegionServers
   *
   */
  public void start() throws KeeperException, IOException {
    watcher.registerListener(this);
    LOG.info("{} started.", this.getClass().getName());
    List<String> servers =
      ZKUtil.listChildrenAndWatchThem(watcher, watcher.getZNodePaths().rsZNode);
    add(servers);
  }

  /**
   * Replaces the whole set with the given children; a null list leaves the current set unchanged.
   */
  private void add(final List<String> servers) throws IOException {
    if (servers == null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("RegionServer znode {} has no RS available to add", watcher.getZNodePaths().rsZNode);
      }
      return;
    }
    LOG.debug("Adding all current rs servers to rs set.");
    // build the new contents first, then add new entries and drop stale ones from the cache.
    synchronized (this.regionServers) {
      // Rebuilding and updating happen under one lock, so a concurrent remove cannot interleave
      // with a rebuild.
      Set<String> newServers = new HashSet<>();
      for (String n : servers) {
        ServerName sn = ServerName.parseServerName(ZKUtil.getNodeName(n));
        newServers.add(sn.getHostname());

        // also save IP address to match request InetAddress.getHostAddress addresses
        try {
          // Each server is stored both by hostname and by its resolved IP address, so contains()
          // matches either form; if resolution fails, only the hostname is kept.
          InetAddress hostAddress = InetAddress.getByName(sn.getHostname());
          newServers.add(hostAddress.getHostAddress());
        } catch ( UnknownHostException e ) {
          LOG.warn("Could not get IP address for rs-host {}", sn.getHostname());
        }
      }
      this.regionServers.addAll(newServers);
      this.regionServers.retainAll(newServers);
    }
  }

  private void remove(final ServerName sn) {
    synchronized(this.regionServers) {
      this.regionServers.remove(sn.getHostname());

      try {
        InetAddress hostAddress = InetAddress.getByName(sn.getHostname());
        this.regionServers.remove(hostAddress.getHostAddress());
      } catch ( UnknownHostException e ) {
        LOG.warn("Could not get IP address for rs-host {}", sn.getHostname());
      }
    }
  }

  @Override
  public void nodeDeleted(String path) {
    // Every deleted path under the RS znode prefix is parsed as a server name, including nested
    // paths.
    if (path.startsWith(watcher.getZNodePaths().rsZNode)) {
      String serverName = ZKUtil.getNodeName(path);
      LOG.debug("Removing {} from rs set.", serverName);
      ServerName sn = ServerName.parseServerName(serverName);
      remove(sn);
    }
  }

  @Override
  public void nodeChildrenChanged(String path) {
    // After abort or stop, changes are ignored and the watch is not re-set.
    if (path.equals(watcher.getZNodePaths().rsZNode) && !server.isAborted()
      && !server.isStopped()) {
      try {
        List<String> servers =
          ZKUtil.listChildrenAndWatchThem(watcher, watcher.getZNodePaths().rsZNode);
        add(servers);
      } catch (IOException e) {
        server.abort("Unexpected zk exception getting RS nodes", e);
      } catch (KeeperException e) {
        server.abort("Unexpected zk exception getting RS nodes", e);
      }
    }
  }

  public Set<String> getOnlineServers() {
    // This is a read-only live view, so later adds and removes show through it.
    return Collections.unmodifiableSet(this.regionServers);
  }

  public boolean contains(String clientAddress) {
    return regionServers.contains(clientAddress);
  }
}
