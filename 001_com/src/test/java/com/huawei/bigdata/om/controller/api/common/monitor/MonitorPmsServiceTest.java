/*
 * Runs MonitorPmsService against a PmsServer that serves a CSV data file from a temporary folder.
 * It checks real-time, fuzzy-node and history queries, metric periods, the frame size limit, and
 * the summing of two hosts into PM records through PMUtil. The file begins with one line per
 * metric whose last number is the period that getIntervalByMetric returns, followed by one sample
 * per line: node, metric, time in milliseconds, value. The service reads the server port and frame
 * limit from the properties file named by the app.properties system property. For that reason the
 * property is set before the service is built, and every test shares that one server and service.
 */
package com.huawei.bigdata.om.controller.api.common.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.huawei.bigdata.om.controller.api.common.monitor.exception.MonitorQueryException;
import com.huawei.bigdata.om.controller.api.extern.monitor.PMUtil;
import com.huawei.bigdata.om.controller.api.extern.monitor.model.PMData;
import com.omm.extern.pms.BaseMetricInfoBean;
import com.omm.extern.pms.standin.PmsServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Monitoring queries through MonitorPmsService, the framework stand-in's socket proxy and the stand-in PMS
 * server over a data file; sums and PM records made of the answers.
 */
public class MonitorPmsServiceTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /** a whole minute, so that a 60 s interval keeps T0 and T0 + 60 s */
    private static final long T0 = 1700000100000L;

    /**
     * The one metric that the history, frame-limit and sum tests ask for.
     */
    private static final List<String> CPU = Arrays.asList("node_cpu_util");

    /**
     * Kept in a field so that stopPms can close the server after all tests.
     */
    private static ServerSocket pms;

    private static MonitorPmsService service;

    @BeforeClass
    public static void startPms() throws IOException {
        // host-2's cpu samples are written out of time order, 60 s before 0 s, so the newest must
        // be found by time, not file position; host-1 has cpu at 0, 30 and 60 s but memory only at
        // 0 s.
        StringBuilder data = new StringBuilder("node_cpu_util,3,30\nnode_mem_util,3,30\nnode_disk_total,2,3600\n")
            .append(sample("host-1", "node_cpu_util", 0, "10")).append(sample("host-1", "node_cpu_util", 30, "20"))
            .append(sample("host-1", "node_cpu_util", 60, "30")).append(sample("host-1", "node_mem_util", 0, "40"))
            .append(sample("host-2", "node_cpu_util", 60, "2.25")).append(sample("host-2", "node_cpu_util", 0, "1.5"))
            .append(sample("host-2", "node_mem_util", 60, "60"));
        // A thousand samples for big-1 make the reply for that host larger than the frame limit
        // configured below, which the error test relies on.
        for (int i = 0; i < 1000; i++) {
            data.append(sample("big-1", "node_cpu_util", i * 30, String.valueOf(i)));
        }
        File dataFile = FOLDER.newFile("samples.csv");
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which getLocalPort reads back for the
        // properties file.
        pms = PmsServer.start(0, dataFile.toPath());

        File settings = FOLDER.newFile("app.properties");
        // The frame limit of 16384 bytes is what the big-1 reply must exceed.
        Files.write(settings.toPath(), ("monitor_ip=127.0.0.1\nmonitor_port=" + pms.getLocalPort()
            + "\nrpc_max_frame_length=16384\n").getBytes(StandardCharsets.UTF_8));
        // Set before the service is constructed, so that it is configured with this server's port
        // and frame limit.
        System.setProperty("app.properties", settings.getPath());
        service = new MonitorPmsService();
    }

    @AfterClass
    public static void stopPms() throws IOException {
        pms.close();
    }

    private static String sample(String node, String metric, int seconds, String value) {
        // For example, sample("host-1", "node_cpu_util", 30, "20") gives host-1,node_cpu_util,T0 +
        // 30000,20, the time computed in long arithmetic.
        return node + "," + metric + "," + (T0 + seconds * 1000L) + "," + value + "\n";
    }

    /** "metric=value@seconds after T0" of each bean */
    private static List<String> show(List<BaseMetricInfoBean> beans) {
        List<String> shown = new ArrayList<String>();
        for (BaseMetricInfoBean bean : beans) {
            // Times print as seconds after T0, so a bean at T0 + 60000 shows as @60.
            shown.add(bean.getMetricKey() + "=" + bean.getItemValue() + "@" + (bean.getTime().longValue() - T0) / 1000);
        }
        return shown;
    }

    @Test
    public void realTimeDataKeepsTheNewestValueOfEachHostAndMetric() {
        List<Map<String, List<BaseMetricInfoBean>>> data = service.queryRealTimeBeanDataList(
            Arrays.asList("host-1", "host-2"), Arrays.asList("node_cpu_util", "node_mem_util"));
        // One map per requested host, in request order, each keyed by its host name.
        assertEquals(2, data.size());
        // For cpu, 30 at 60 s is the newest of 10, 20 and 30; memory has only its 0 s sample.
        assertEquals(Arrays.asList("node_cpu_util=30@60", "node_mem_util=40@0"), show(data.get(0).get("host-1")));
        // 2.25 at 60 s wins although it was written before the 1.5 sample at 0 s.
        assertEquals(Arrays.asList("node_cpu_util=2.25@60", "node_mem_util=60@60"), show(data.get(1).get("host-2")));
    }

    @Test
    public void fuzzyNodeQueryFindsTheMatchingHosts() {
        // host-* matches host-1 and host-2 but not big-1, so two maps come back.
        List<Map<String, List<BaseMetricInfoBean>>> data = service.queryRealTimeDataByFuzzyNode(
            Arrays.asList("host-*"), Arrays.asList("node_mem_util"));
        assertEquals(2, data.size());
        assertEquals(Arrays.asList("node_mem_util=40@0"), show(data.get(0).get("host-1")));
        assertEquals(Arrays.asList("node_mem_util=60@60"), show(data.get(1).get("host-2")));
    }

    @Test
    public void historyDataFollowsTheTimeRangeAndInterval() {
        Map<String, List<BaseMetricInfoBean>> beans = service.queryHistoryDataList(60, Arrays.asList("host-1"), CPU,
            T0, T0 + 60000);
        // Over T0 to T0 + 60000 with a 60 s interval, the 20 at 30 s falls between the interval
        // points and is left out, keeping 10 and 30.
        assertEquals(Arrays.asList("node_cpu_util=10@0", "node_cpu_util=30@60"), show(beans.get("host-1")));

        // Interval 0 with a start of T0 + 1 returns the samples after T0: the 20 at 30 s and the
        // 30 at 60 s, while the 10 at exactly T0 is excluded.
        Map<String, List<Map<String, Object>>> points = service.queryHistoryData(0, "host-1", CPU, T0 + 1, T0 + 60000);
        Map<String, Object> first = new HashMap<String, Object>();
        // T0 + 30000 is a long and boxes to a Long, which map equality needs to match the
        // timestamp the service puts in.
        first.put("timestamp", T0 + 30000);
        first.put("node_cpu_util", "20");
        assertEquals(2, points.get("node_cpu_util").size());
        assertEquals(first, points.get("node_cpu_util").get(0));
    }

    @Test
    public void periodOfAMetricOrMinusOne() {
        assertEquals(30, service.getIntervalByMetric("node_cpu_util"));
        assertEquals(3600, service.getIntervalByMetric("node_disk_total"));
        // An unknown metric has no period and yields -1.
        assertEquals(-1, service.getIntervalByMetric("node_unknown"));
    }

    @Test
    public void replyTooLargeForAFrameIsError1003() {
        try {
            service.queryRealTimeBeanDataList(Arrays.asList("big-1"), CPU);
            fail("a reply past the frame limit was read");
        } catch (MonitorQueryException e) {
            // The oversized reply ends in a MonitorQueryException with this error code rather than
            // a partial result.
            assertEquals(MonitorQueryException.ERROR_PMS_GETDATA_TOO_LONG, e.getErrorCode());
        }
    }

    @Test
    public void seriesOfTwoHostsAreSummedAndBecomePmRecords() {
        Map<String, List<BaseMetricInfoBean>> series = service.queryHistoryDataList(60,
            Arrays.asList("host-1", "host-2"), CPU, T0, T0 + 60000);
        // Values are summed per time across hosts: at 0 s, 10 + 1.5 = 11.50, and at 60 s, 30 +
        // 2.25 = 32.25, each printed with two decimals.
        Map<String, List<BaseMetricInfoBean>> sums = MultiOprandCalculateTool.calMultiAddForMetric(series,
            DataProcessType.MULTI_ADD, "cluster_cpu_util", 60, "%");
        assertEquals(Arrays.asList("cluster_cpu_util=11.50@0", "cluster_cpu_util=32.25@60"),
            show(sums.get("cluster_cpu_util")));

        List<PMData> records = new ArrayList<PMData>();
        // The scope for the summed metric is {cltn:cluster_cpu_util_allhost}, which
        // getMetricFromScopeName turns back into cluster_cpu_util.
        String scope = PMUtil.getScopeName("cluster_cpu_util");
        for (BaseMetricInfoBean sum : sums.get("cluster_cpu_util")) {
            // One record per sum, its collection time the sum's time in milliseconds as a string.
            PMUtil.addPMData(sum.getMetricKey(), sum.getItemValue(), sum.getTime().toString(), "cluster", scope,
                records);
        }
        // a first rate has no previous value: -1, which is not recorded
        PMUtil.addPMData("cluster_cpu_rate", PMUtil.calculateSpeed(null, "32.25", 60), String.valueOf(T0), "cluster",
            scope, records);
        // nor has a counter that fell back after a restart
        PMUtil.addPMData("cluster_cpu_rate", PMUtil.calculateSpeed("1000", "400", 60), String.valueOf(T0), "cluster",
            scope, records);
        // Only the two sums are recorded; neither rate call adds a record.
        assertEquals(2, records.size());
        // Index 1 is the 60 s sum, the second one appended.
        assertEquals("32.25", records.get(1).getKeyValue());
        assertEquals(String.valueOf(T0 + 60000), records.get(1).getCollectionTime());
        assertEquals("{cltn:cluster_cpu_util_allhost}", records.get(1).getScopeName());
        assertEquals("cluster_cpu_util", PMUtil.getMetricFromScopeName(records.get(1).getScopeName()));
    }
}
