/*
 * Builds a Hive metastore handler on a Derby database in a folder, seeds it once with a sales
 * database, then serves it over Thrift's binary protocol on 127.0.0.1. start() runs the server on
 * a daemon thread on a free port and returns at once, while main() serves on a given port in the
 * calling thread. A server event handler counts open client connections, which tests read through
 * openConnections(). uri() gives the address to point clients at, and stop() ends serving.
 */
package com.huawei.security.aos.plugin.extern.hive;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.IHMSHandler;
import org.apache.hadoop.hive.metastore.RetryingHMSHandler;
import org.apache.hadoop.hive.metastore.TSetIpAddressProcessor;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.client.builder.DatabaseBuilder;
import org.apache.hadoop.hive.metastore.client.builder.TableBuilder;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;

/**
 * A Hive metastore (the served HMSHandler over Derby) listening on 127.0.0.1 only; HiveMetaStore.main binds
 * every address. Seeds database "sales" with table "orders" (columns id, item, amount, partition key dt) and
 * view "orders_view".
 * <p>
 * main: FOLDER PORT, the Derby database and warehouse go under FOLDER.
 */
public final class LocalMetastore {
    private final TServer server;

    /**
     * The port actually bound, so a requested port of 0 reports the port the system chose.
     */
    private final int port;

    /**
     * Raised in createContext and lowered in deleteContext, so it tracks client connections
     * currently open.
     */
    private final AtomicInteger openConnections = new AtomicInteger();

    private LocalMetastore(File folder, int port) throws Exception {
        Configuration conf = MetastoreConf.newMetastoreConf();
        folder.mkdirs();
        // Derby's log goes into the folder rather than the working directory.
        System.setProperty("derby.stream.error.file", new File(folder, "derby.log").getPath());
        // create=true creates the Derby database on first use; a later run against the same folder
        // reopens it.
        MetastoreConf.setVar(conf, MetastoreConf.ConfVars.CONNECT_URL_KEY,
            "jdbc:derby:;databaseName=" + new File(folder, "metastore_db").getAbsolutePath() + ";create=true");
        // The metastore schema is created in the new database automatically, and schema
        // verification is turned off.
        MetastoreConf.setBoolVar(conf, MetastoreConf.ConfVars.AUTO_CREATE_ALL, true);
        MetastoreConf.setBoolVar(conf, MetastoreConf.ConfVars.SCHEMA_VERIFICATION, false);
        MetastoreConf.setVar(conf, MetastoreConf.ConfVars.WAREHOUSE, new File(folder, "warehouse").toURI().toString());
        IHMSHandler handler = RetryingHMSHandler.getProxy(conf,
            new HiveMetaStore.HMSHandler("local metastore", conf, false), false);
        // Seeding happens before the socket opens, so no client can see the metastore without the
        // sales database.
        seed(handler, conf);
        // The socket is bound here, before serving starts, so connections made right after start()
        // wait in the backlog instead of being refused.
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
        this.port = socket.getServerSocket().getLocalPort();
        // Daemon worker threads keep open client connections from holding the JVM alive after the
        // tests.
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "metastore-worker");
            t.setDaemon(true);
            return t;
        });
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
            .processor(new TSetIpAddressProcessor<>(handler))
            .protocolFactory(new TBinaryProtocol.Factory())
            .executorService(workers));
        server.setServerEventHandler(new TServerEventHandler() {
            @Override
            public void preServe() {
            }

            @Override
            public ServerContext createContext(TProtocol input, TProtocol output) {
                openConnections.incrementAndGet();
                // No per-connection state is kept, so the context is null.
                return null;
            }

            @Override
            public void deleteContext(ServerContext context, TProtocol input, TProtocol output) {
                openConnections.decrementAndGet();
            }

            @Override
            public void processContext(ServerContext context, TTransport input, TTransport output) {
            }
        });
    }

    private static void seed(IHMSHandler handler, Configuration conf) throws Exception {
        // Seeds only when no database matches "sales", so reopening an existing Derby folder does
        // not create the objects twice.
        if (handler.get_databases("sales").isEmpty()) {
            handler.create_database(new DatabaseBuilder().setName("sales").build(conf));
            handler.create_table(new TableBuilder().setDbName("sales").setTableName("orders")
                .addCol("id", "int").addCol("item", "string").addCol("amount", "double").addPartCol("dt", "string")
                .build(conf));
            // VIRTUAL_VIEW with both view texts set makes orders_view a view, which getResources
            // reports as "view".
            handler.create_table(new TableBuilder().setDbName("sales").setTableName("orders_view")
                .setType(TableType.VIRTUAL_VIEW.toString()).addCol("item", "string")
                .setViewOriginalText("select item from orders").setViewExpandedText("select item from sales.orders")
                .build(conf));
        }
    }

    /** Starts a metastore under folder on a free port of 127.0.0.1. */
    public static LocalMetastore start(File folder) throws Exception {
        LocalMetastore metastore = new LocalMetastore(folder, 0);
        // serve() blocks until stop(), so it runs on a daemon thread that will not hold the JVM
        // open.
        Thread serving = new Thread(metastore.server::serve, "metastore");
        serving.setDaemon(true);
        serving.start();
        return metastore;
    }

    public String uri() {
        return "thrift://127.0.0.1:" + port;
    }

    public int openConnections() {
        return openConnections.get();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the folder and args[1] the port; missing or non-numeric arguments fail here
        // before anything is served.
        LocalMetastore metastore = new LocalMetastore(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Metastore at " + metastore.uri() + ", Derby under " + args[0]);
        // Runs the server in the calling thread, blocking until the process ends.
        metastore.server.serve();
    }
}
