/*
 * Stand-in for the performance-monitoring service (PMS) server, which no registry serves. It serves
 * IPmsService on 127.0.0.1 over the socket protocol of the framework stand-in's ServiceProxyFactory, from the
 * records of a data file given at its start, one a line, fields split by commas (blank lines and lines that
 * start with # are skipped):
 *   <metric>,<type>,<period>          a metric: its type ("1" dynamic, "2" static, "3" real time) and its
 *                                     collection period in seconds
 *   <node>,<metric>,<time>,<value>    a sample: the node, the metric, the time in milliseconds and the value
 * Each query filters the samples: real-time queries on the nodes (named, or matching a fuzzy condition: the
 * condition found in the node's name, where * stands for any text) and the metrics; history queries also on
 * the time range (both ends included) and the interval in seconds (samples whose time is a whole number of
 * intervals; 0 or less keeps all). Samples come in the order of their times.
 * Start: PmsServer <port, 0 for any free one> <data file>
 */
package com.omm.extern.pms.standin;

import com.omm.extern.pms.BaseMetricInfoBean;
import com.omm.extern.pms.IPmsService;
import com.omm.extern.pms.MetricVsnInfoBean;
import com.omm.extern.pms.Result;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.briteria.framework.log.AppLogger;

public final class PmsServer implements IPmsService {
    private static final AppLogger LOG = AppLogger.getInstance(PmsServer.class);

    private static final int SUCCESS = 0;

    private final Map<String, String> metricTypes = new HashMap<>();

    private final Map<String, MetricVsnInfoBean> metrics = new HashMap<>();

    private final List<BaseMetricInfoBean> samples = new ArrayList<>();

    public PmsServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] fields = line.trim().split("\\s*,\\s*");
            if (fields.length == 3) {
                MetricVsnInfoBean metric = new MetricVsnInfoBean();
                metric.setPeriod(Integer.parseInt(fields[2]));
                metrics.put(fields[0], metric);
                metricTypes.put(fields[0], fields[1]);
            } else if (fields.length == 4) {
                BaseMetricInfoBean sample = new BaseMetricInfoBean();
                sample.setNode(fields[0]);
                sample.setMetricKey(fields[1]);
                sample.setTime(new BigDecimal(fields[2]));
                sample.setItemValue(fields[3]);
                samples.add(sample);
            } else {
                throw new IOException("Neither metric nor sample: " + line);
            }
        }
        for (BaseMetricInfoBean sample : samples) {
            sample.setMetricType(metricTypes.get(sample.getMetricKey()));
        }
        samples.sort(Comparator.comparing(BaseMetricInfoBean::getTime));
    }

    @Override
    public Result getMetricInfo(String metricType) {
        HashMap<String, MetricVsnInfoBean> found = new HashMap<>();
        for (Map.Entry<String, MetricVsnInfoBean> metric : metrics.entrySet()) {
            if (metricTypes.get(metric.getKey()).equals(metricType)) {
                found.put(metric.getKey(), metric.getValue());
            }
        }
        return new Result(SUCCESS, found);
    }

    @Override
    public Result queryRealTimeDataList(List<String> hostNameList, List<String> metricList) {
        return new Result(SUCCESS, perHost(hostNameList, metricList, 0, Long.MIN_VALUE, Long.MAX_VALUE));
    }

    @Override
    public Result queryRealTimeDataByFuzzyNode(List<String> fuzzyConditionList, List<String> metricList) {
        List<Pattern> conditions = new ArrayList<>();
        for (String condition : fuzzyConditionList) {
            conditions.add(Pattern.compile(Pattern.quote(condition).replace("*", "\\E.*\\Q")));
        }
        Set<String> nodes = new LinkedHashSet<>();
        for (BaseMetricInfoBean sample : samples) {
            if (conditions.stream().anyMatch(condition -> condition.matcher(sample.getNode()).find())) {
                nodes.add(sample.getNode());
            }
        }
        return new Result(SUCCESS, perHost(new ArrayList<>(nodes), metricList, 0, Long.MIN_VALUE, Long.MAX_VALUE));
    }

    @Override
    public Result queryHistoryData(int interval, String hostName, List<String> metricList, long startTime,
        long endTime) {
        HashMap<String, List<Map<String, Object>>> byMetric = new HashMap<>();
        for (String metric : metricList) {
            List<Map<String, Object>> points = new ArrayList<>();
            for (BaseMetricInfoBean sample : select(hostName::equals, metric, interval, startTime, endTime)) {
                HashMap<String, Object> point = new HashMap<>();
                point.put("timestamp", sample.getTime().longValue());
                point.put(metric, sample.getItemValue());
                points.add(point);
            }
            byMetric.put(metric, points);
        }
        return new Result(SUCCESS, byMetric);
    }

    @Override
    public Result queryHistoryBeanData(int interval, List<String> hostNameList, List<String> metricList,
        long startTime, long endTime) {
        HashMap<String, List<BaseMetricInfoBean>> byHost = new HashMap<>();
        for (Map<String, List<BaseMetricInfoBean>> host : perHost(hostNameList, metricList, interval, startTime,
            endTime)) {
            byHost.putAll(host);
        }
        return new Result(SUCCESS, byHost);
    }

    private ArrayList<Map<String, List<BaseMetricInfoBean>>> perHost(List<String> hosts, List<String> metricList,
        int interval, long startTime, long endTime) {
        ArrayList<Map<String, List<BaseMetricInfoBean>>> result = new ArrayList<>();
        for (String host : hosts) {
            List<BaseMetricInfoBean> found = new ArrayList<>();
            for (String metric : metricList) {
                found.addAll(select(host::equals, metric, interval, startTime, endTime));
            }
            found.sort(Comparator.comparing(BaseMetricInfoBean::getTime));
            LinkedHashMap<String, List<BaseMetricInfoBean>> hostData = new LinkedHashMap<>();
            hostData.put(host, found);
            result.add(hostData);
        }
        return result;
    }

    private List<BaseMetricInfoBean> select(Predicate<String> node, String metric, int interval, long startTime,
        long endTime) {
        List<BaseMetricInfoBean> found = new ArrayList<>();
        for (BaseMetricInfoBean sample : samples) {
            long time = sample.getTime().longValue();
            if (node.test(sample.getNode()) && metric.equals(sample.getMetricKey()) && time >= startTime
                && time <= endTime && (interval <= 0 || time % (interval * 1000L) == 0)) {
                found.add(sample);
            }
        }
        return found;
    }

    /**
     * Listens on 127.0.0.1 (port 0 for any free one) and answers each connection in its own thread until
     * the socket is closed.
     */
    public static ServerSocket start(int port, Path dataFile) throws IOException {
        PmsServer service = new PmsServer(dataFile);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket, service)).start();
                } catch (IOException e) {
                    LOG.debug("PMS stand-in stops accepting: {}", e.toString());
                }
            }
        }, "pms-standin");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void answer(Socket socket, IPmsService service) {
        try (Socket connection = socket) {
            ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
            String name = in.readUTF();
            Class<?>[] types = (Class<?>[]) in.readObject();
            Object[] args = (Object[]) in.readObject();
            boolean thrown = false;
            Object reply;
            try {
                reply = IPmsService.class.getMethod(name, types).invoke(service, args);
            } catch (InvocationTargetException e) {
                thrown = true;
                reply = e.getCause();
            } catch (ReflectiveOperationException e) {
                thrown = true;
                reply = e;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(frame)) {
                out.writeObject(reply);
            }
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBoolean(thrown);
            out.writeInt(frame.size());
            frame.writeTo(out);
            out.flush();
        } catch (IOException | ClassNotFoundException e) {
            LOG.warn("PMS stand-in could not answer a call: {}", e.toString());
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 2) {
            System.err.println("Usage: PmsServer <port, 0 for any free one> <data file>");
            System.exit(2);
        }
        ServerSocket server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("PMS stand-in listening on 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }
}
