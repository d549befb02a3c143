package com.dalvino.metrics.plugin;

import com.dalvino.api.Context;
import com.dalvino.api.Stats;
import com.dalvino.common.util.Pair;
import com.dalvino.metrics.MiniHdfs;
import com.dalvino.metrics.objects.records.ContainerMetaRecord;
import com.dalvino.metrics.objects.records.ContainerMetricRecord;
import com.dalvino.metrics.objects.records.LogicalAutoMetricRecord;
import com.dalvino.metrics.objects.records.LogicalOperatorMetricRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.objects.records.PhysicalAutoMetricRecord;
import com.dalvino.metrics.objects.records.PhysicalOperatorMetricRecord;
import com.dalvino.metrics.objects.records.PortMetrics;
import com.dalvino.metrics.store.StoreFileType;
import com.dalvino.stram.api.StreamingContainerUmbilicalProtocol.ContainerHeartbeat;
import com.dalvino.stram.api.StreamingContainerUmbilicalProtocol.OperatorHeartbeat;
import com.dalvino.stram.plan.logical.LogicalPlan;
import com.dalvino.stram.plan.physical.OperatorStatus;
import com.dalvino.stram.plugin.StandInPluginContext;
import com.dalvino.stram.webapp.LogicalOperatorInfo;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MetricWriterPluginTest extends MiniHdfs
{
  /**
   * One logical and one physical operator "op" (id 1) with ports "in" and "out".
   */
  private static StandInPluginContext context(String appId)
  {
    // The plugin's launch configuration uses /metrics as its base; an application's stores then
    // sit under /metrics/app/<appId>, as the setup test reads back.
    StandInPluginContext context = new StandInPluginContext(MiniHdfs.conf("/metrics"));
    context.attributes.put(Context.DAGContext.APPLICATION_NAME, "app");
    context.attributes.put(Context.DAGContext.APPLICATION_ID, appId);
    context.applicationPath = "/apps/" + appId;
    // Expected back unchanged as throughputCalculationInterval in the physical operator record.
    context.dag.setAttribute(LogicalPlan.THROUGHPUT_CALCULATION_INTERVAL, 10000);
    context.dag.setAttribute(LogicalPlan.THROUGHPUT_CALCULATION_MAX_SAMPLES, 100);
    LogicalOperatorInfo info = new LogicalOperatorInfo();
    info.name = "op";
    // Expected back as totalTuplesProcessed of the logical operator record.
    info.totalTuplesProcessed = 300;
    context.logicalOperators.add(info);
    // An empty window queue for "op"; the collection-thread test adds windows to it.
    context.windowMetrics.put("op", new ConcurrentLinkedQueue<Pair<Long, Map<String, Object>>>());
    // Maps the heartbeat's node id 1 to "op", which the physical record is expected to carry as
    // operatorName.
    context.operatorNames.put(1, "op");
    OperatorStatus status = new OperatorStatus();
    status.totalTuplesEmitted.set(250);
    // The heartbeat test expects these averages scaled by 1000 as whole numbers: 0.0042 gives 4,
    // 2.5 gives 2500 and 0.5 gives 500.
    status.cpuNanosPMSMA.avg = 0.0042;
    for (String port : new String[] {"in", "out"}) {
      OperatorStatus.PortStatus portStatus = new OperatorStatus.PortStatus();
      portStatus.totalTuples = 1000;
      portStatus.tuplesPMSMA.avg = 2.5;
      portStatus.bufferServerBytesPMSMA.avg = 0.5;
      (port.equals("in") ? status.inputPortStatusList : status.outputPortStatusList).put(port, portStatus);
    }
    context.operatorStatus.put(1, status);
    return context;
  }

  private static ContainerHeartbeat heartbeat()
  {
    ContainerHeartbeat hb = new ContainerHeartbeat();
    hb.containerId = "c1";
    hb.bufferServerHost = "localhost";
    hb.jvmName = "jvm";
    // Expected back as memoryMBFree of the container metric record.
    hb.memoryMBFree = 300;
    OperatorHeartbeat ohb = new OperatorHeartbeat();
    ohb.nodeId = 1;
    ohb.state = OperatorHeartbeat.DeployState.ACTIVE;
    Stats.OperatorStats window = new Stats.OperatorStats();
    // Window 5 and checkpoint time 30 are expected in the physical operator record, and window 5
    // also in the key of the auto-metric record.
    window.windowId = 5;
    window.checkpointStats = new Stats.CheckpointStats();
    window.checkpointStats.checkpointTime = 30;
    List<Stats.OperatorStats.PortStats> ports = new ArrayList<>();
    for (String id : new String[] {"in", "out"}) {
      Stats.OperatorStats.PortStats port = new Stats.OperatorStats.PortStats();
      port.id = id;
      port.tupleCount = 12;
      ports.add(port);
    }
    // Two views on one list, making "in" the only input port and "out" the only output port, each
    // with 12 tuples.
    window.inputPorts = ports.subList(0, 1);
    window.outputPorts = ports.subList(1, 2);
    // Becomes the physical auto-metrics JSON {"count":7}.
    window.metrics = Collections.<String, Object>singletonMap("count", 7);
    ohb.windowStats.add(window);
    hb.stats.operators.add(ohb);
    return hb;
  }

  private static Configuration storeConf(String appId)
  {
    return MiniHdfs.conf("/metrics/app/" + appId);
  }

  @Test(timeout = 60000)
  public void setupWritesTheMetricsLocationAndLeavesTheSharedFileSystemOpen() throws Exception
  {
    StandInPluginContext context = context("app_1");
    // The cached FileSystem for the launch configuration, taken before setup; the exists call
    // below fails if setup closed it.
    FileSystem shared = FileSystem.get(context.launchConfig);
    MetricWriterPlugin plugin = new MetricWriterPlugin();
    plugin.setup(context);
    assertTrue(shared.exists(new Path("/apps/app_1")));
    try (FileSystem fs = FileSystem.newInstance(context.launchConfig);
         DataInputStream in = fs.open(new Path("/apps/app_1/" + MetricWriterPlugin.METRICS_LOCATION_FILE))) {
      // The location file holds the store directory as a single writeUTF string.
      assertEquals("/metrics/app/app_1", in.readUTF());
    }
    plugin.teardown();
  }

  @Test(timeout = 60000)
  public void heartbeatRecordsLandInThePhysicalStores() throws Exception
  {
    StandInPluginContext context = context("app_2");
    MetricWriterPlugin plugin = new MetricWriterPlugin();
    plugin.setup(context);
    context.deliverHeartbeat(heartbeat());

    // Three system records are expected, in this order: container metric, container meta, then the
    // operator's metric record.
    List<MetricsRecord> system = MiniHdfs.await(storeConf("app_2"), StoreFileType.PHYSICAL_SYSTEM, 3);
    List<MetricsRecord> auto = MiniHdfs.await(storeConf("app_2"), StoreFileType.PHYSICAL_AUTOMETRICS, 1);
    plugin.teardown();

    assertEquals(3, system.size());
    assertEquals(300, ((ContainerMetricRecord)system.get(0)).getValue().memoryMBFree);
    // The meta record lists the ids of the operators the heartbeat reported, here only 1.
    assertEquals(Collections.singletonList(1), ((ContainerMetaRecord)system.get(1)).getValue().operatorIds);
    PhysicalOperatorMetricRecord op = (PhysicalOperatorMetricRecord)system.get(2);
    assertEquals("c1", op.getKey().containerId);
    assertEquals("op", op.getValue().operatorName);
    assertEquals(5, op.getValue().windowId);
    assertEquals(30, op.getValue().checkpointMetrics.checkpointTime);
    assertEquals(250, op.getValue().totalTuplesEmitted);
    // The cpuNanosPMSMA average of 0.0042 times 1000 is 4.2, expected as 4.
    assertEquals(4, op.getValue().cpuNanosPMSMA);
    assertEquals(10000, op.getValue().throughputCalculationInterval);
    // Both port maps are checked for the same merged values: tupleCount from the heartbeat, totals
    // and scaled averages from the operator status.
    for (Map<String, PortMetrics> ports : Arrays.asList(op.getValue().inputPortsStats, op.getValue().outputPortsStats)) {
      PortMetrics port = ports.values().iterator().next();
      assertEquals(12, port.tupleCount);
      assertEquals(1000, port.totalTuples);
      assertEquals(2500, port.tuplesPMSMA);
      assertEquals(500, port.bufferServerBytesPMSMA);
    }
    assertEquals("in", op.getValue().inputPortsStats.get("in").portName);
    assertEquals("out", op.getValue().outputPortsStats.get("out").portName);

    assertEquals(1, auto.size());
    PhysicalAutoMetricRecord autoMetrics = (PhysicalAutoMetricRecord)auto.get(0);
    // The auto-metric key holds the operator id, not its name.
    assertEquals(1, autoMetrics.getKey().operatorId);
    assertEquals(5, autoMetrics.getKey().windowId);
    assertEquals("{\"count\":7}", autoMetrics.getValue().physicalMetrics.toString());
  }

  @Test(timeout = 60000)
  public void collectionThreadWritesNewWindowsOnlyUntilTeardown() throws Exception
  {
    StandInPluginContext context = context("app_3");
    // Two windows are queued before setup, and each must be written exactly once.
    context.windowMetrics.get("op").add(new Pair<Long, Map<String, Object>>(1L, Collections.<String, Object>singletonMap("a", 1)));
    context.windowMetrics.get("op").add(new Pair<Long, Map<String, Object>>(2L, Collections.<String, Object>singletonMap("a", 2)));
    MetricWriterPlugin plugin = new MetricWriterPlugin();
    plugin.setup(context);
    Configuration conf = storeConf("app_3");
    assertEquals(2, MiniHdfs.await(conf, StoreFileType.LOGICAL_AUTOMETRICS, 2).size());
    context.windowMetrics.get("op").add(new Pair<Long, Map<String, Object>>(3L, Collections.<String, Object>singletonMap("a", 3)));
    // The test counts logical system records as collection passes; waiting for three gives the
    // thread time to pick up window 3, which was added after the first writes.
    int passes = MiniHdfs.await(conf, StoreFileType.LOGICAL_SYSTEM, 3).size();
    assertTrue(passes >= 3);
    plugin.teardown();
    // teardown must have stopped the collection thread by the time it returns.
    assertFalse(plugin.collectionThread.isAlive());

    List<Long> windows = new ArrayList<>();
    for (MetricsRecord r : MiniHdfs.records(conf, StoreFileType.LOGICAL_AUTOMETRICS)) {
      LogicalAutoMetricRecord record = (LogicalAutoMetricRecord)r;
      assertEquals(record.getKey().windowId, record.getValue().logicalMetrics.getLong("a"));
      windows.add(record.getKey().windowId);
    }
    // Windows 1 to 3 appear once each and in order, so no later pass writes a window again.
    assertEquals(Arrays.asList(1L, 2L, 3L), windows);
    List<MetricsRecord> operatorMetrics = MiniHdfs.records(conf, StoreFileType.LOGICAL_SYSTEM);
    assertTrue(operatorMetrics.size() >= passes);
    assertEquals(300, ((LogicalOperatorMetricRecord)operatorMetrics.get(0)).getValue().totalTuplesProcessed);
    // After 1.5 s the count must not have grown, which shows nothing is written after teardown.
    Thread.sleep(1500);
    assertEquals(operatorMetrics.size(), MiniHdfs.records(conf, StoreFileType.LOGICAL_SYSTEM).size());
  }
}
