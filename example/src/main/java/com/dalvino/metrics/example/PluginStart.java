/*
 * Runs the metrics writer plug-in against a one-node in-process HDFS, doing the streaming engine's
 * part. A StandInPluginContext carries the application attributes, the logical operators, their
 * status and per-operator window-metric queues, and it receives the container heartbeats. After
 * setup, the plug-in's metrics path is read from the location file in the application directory. A
 * MetricsReader and a QueryFetcher are opened on that path after the first heartbeat and read what
 * follows the second. Teardown closes everything, and the cluster is shut down in a finally block.
 */
package com.dalvino.metrics.example;

import com.dalvino.api.Context;
import com.dalvino.api.Stats;
import com.dalvino.common.util.Pair;
import com.dalvino.metrics.consumer.QueryFetcher;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.records.ContainerMetaRecord;
import com.dalvino.metrics.objects.records.ContainerMetricRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.objects.records.PhysicalOperatorMetricRecord;
import com.dalvino.metrics.objects.records.PortMetrics;
import com.dalvino.metrics.plugin.MetricWriterPlugin;
import com.dalvino.metrics.reader.MetricsReader;
import com.dalvino.metrics.store.impl.HDFSStore;
import com.dalvino.metrics.store.impl.HDFSStoreConf;
import com.dalvino.stram.api.StreamingContainerUmbilicalProtocol.ContainerHeartbeat;
import com.dalvino.stram.api.StreamingContainerUmbilicalProtocol.OperatorHeartbeat;
import com.dalvino.stram.plan.logical.LogicalPlan;
import com.dalvino.stram.plan.physical.OperatorStatus;
import com.dalvino.stram.plugin.StandInPluginContext;
import com.dalvino.stram.webapp.LogicalOperatorInfo;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Does the streaming engine's part for the metrics plug-in on an in-process HDFS: hands it a
 * context, delivers two container heartbeats and queues window metrics, then prints what a
 * MetricsReader and a QueryFetcher read back.
 */
public class PluginStart
{
  /**
   * Operator ids are positions plus one, 1 for reader and 2 for counter, and heartbeat uses the
   * same ids as node ids.
   */
  private static final String[] OPERATORS = {"reader", "counter"};

  public static void main(String[] args) throws Exception
  {
    Configuration clusterConf = new Configuration();
    // The cluster keeps its data under a fresh temp directory.
    clusterConf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("minidfs").toString());
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(clusterConf).numDataNodes(1).build();
    try {
      Configuration conf = new Configuration();
      // The default file system points at the mini cluster, so the plug-in's and the reader's
      // FileSystem instances both resolve there.
      conf.set(FileSystem.FS_DEFAULT_NAME_KEY, cluster.getURI().toString());
      conf.set(HDFSStoreConf.CONF_METRICS_DIR, "/metrics");

      StandInPluginContext context = new StandInPluginContext(conf);
      context.attributes.put(Context.DAGContext.APPLICATION_NAME, "wordcount");
      context.attributes.put(Context.DAGContext.APPLICATION_ID, "application_0001");
      context.applicationPath = "/apps/application_0001";
      context.dag.setAttribute(LogicalPlan.THROUGHPUT_CALCULATION_INTERVAL, 10000);
      context.dag.setAttribute(LogicalPlan.THROUGHPUT_CALCULATION_MAX_SAMPLES, 1000);
      // Ids start at 1. operatorNames and operatorStatus are keyed by the same id that heartbeat
      // sets as nodeId, so the two loops must stay in step.
      for (int id = 1; id <= OPERATORS.length; id++) {
        LogicalOperatorInfo info = new LogicalOperatorInfo();
        info.name = OPERATORS[id - 1];
        // Counts scale with the id, 1000 for reader and 2000 for counter; queueWindowMetrics
        // derives its words value from them.
        info.totalTuplesProcessed = 1000 * id;
        context.logicalOperators.add(info);
        context.windowMetrics.put(info.name, new ConcurrentLinkedQueue<Pair<Long, Map<String, Object>>>());
        context.operatorNames.put(id, info.name);
        OperatorStatus status = new OperatorStatus();
        status.totalTuplesProcessed.set(1000 * id);
        status.checkpointTimeMA.avg = 20;
        status.cpuNanosPMSMA.avg = 0.5;
        for (Map<String, OperatorStatus.PortStatus> ports : Arrays.asList(status.inputPortStatusList, status.outputPortStatusList)) {
          OperatorStatus.PortStatus port = new OperatorStatus.PortStatus();
          port.totalTuples = 1000 * id;
          port.tuplesPMSMA.avg = 2.5;
          port.queueSizeMA.avg = 0.25;
          // The reference comparison picks the key: input for the input map and output for the
          // output map, the same ids that heartbeat's ports use.
          ports.put(ports == status.inputPortStatusList ? "input" : "output", port);
        }
        context.operatorStatus.put(id, status);
      }

      MetricWriterPlugin plugin = new MetricWriterPlugin();
      // The location file is read right after setup, so setup has to have written it; it holds the
      // metrics path as one UTF string.
      plugin.setup(context);
      FileSystem fs = FileSystem.newInstance(conf);
      String metricsPath;
      try (DataInputStream in = fs.open(new Path(context.applicationPath, MetricWriterPlugin.METRICS_LOCATION_FILE))) {
        metricsPath = in.readUTF();
      }
      System.out.println("metrics.path: " + metricsPath);

      // Window-1 metrics are queued before heartbeat 1 is delivered; for window 2 the order is
      // reversed, with the heartbeat delivered first and the metrics queued after.
      queueWindowMetrics(context, 1);
      context.deliverHeartbeat(heartbeat(1));
      Thread.sleep(2000);
      Configuration readerConf = new Configuration(conf);
      // The reader uses the path the plug-in reported, not /metrics.
      readerConf.set(HDFSStoreConf.CONF_METRICS_DIR, metricsPath);
      // A reader of its own FileSystem, as in another process: closing it leaves the writer's open.
      readerConf.setBoolean("fs.hdfs.impl.disable.cache", true);
      MetricsReader reader = new MetricsReader(new HDFSStore(), readerConf);
      // The reader and the fetcher are positioned at the latest data after heartbeat 1, so the
      // reads below return what came later, which the printout labels as heartbeat 2's records.
      reader.seekToLatest(RecordType.PHYSICAL_CONTAINER_METRIC);
      QueryFetcher fetcher = new QueryFetcher(readerConf);
      fetcher.toLastLogicalAutoMetrics();

      context.deliverHeartbeat(heartbeat(2));
      queueWindowMetrics(context, 2);
      Thread.sleep(2500);

      System.out.println("Records of heartbeat 2, read back:");
      // Reads 2 + OPERATORS.length = 4 records; each call names PHYSICAL_CONTAINER_METRIC, and
      // print sorts whatever comes back by its class.
      for (int i = 0; i < 2 + OPERATORS.length; i++) {
        print(reader.readNextRecordSync(RecordType.PHYSICAL_CONTAINER_METRIC));
      }
      System.out.println("QueryFetcher, logical auto metrics of counter: " + fetcher.getLogicalAutoMetrics("counter"));
      // The plug-in is torn down before the reader, the fetcher and the writer-side FileSystem are
      // closed.
      plugin.teardown();
      reader.close();
      fetcher.close();
      fs.close();
    } finally {
      // This runs even when the demo throws, so the in-process cluster never outlives main.
      cluster.shutdown();
    }
  }

  /**
   * Sets each operator's current window and queues one map for it with words = window *
   * totalTuplesProcessed / 100, so window 2 gives reader 2 * 1000 / 100 = 20 and counter 40.
   */
  private static void queueWindowMetrics(StandInPluginContext context, long window)
  {
    for (LogicalOperatorInfo info : context.logicalOperators) {
      info.currentWindowId = window;
      Map<String, Object> metrics = Collections.<String, Object>singletonMap("words", window * info.totalTuplesProcessed / 100);
      context.windowMetrics.get(info.name).add(new Pair<Long, Map<String, Object>>(window, metrics));
    }
  }

  /**
   * Builds heartbeat n for one container, with one window's stats per operator. The values scale
   * with n so the two heartbeats differ: n = 2 gives window 2, cpu 14, 200 input and 180 output
   * tuples, and memoryMBFree 510.
   */
  private static ContainerHeartbeat heartbeat(int n)
  {
    ContainerHeartbeat hb = new ContainerHeartbeat();
    hb.containerId = "container_0001_01";
    hb.bufferServerHost = "localhost";
    hb.bufferServerPort = 9100;
    hb.jvmName = "4242@localhost";
    hb.gcCollectionCount = 10 * n;
    hb.gcCollectionTime = 100 * n;
    hb.sentTms = 1700000000000L + n;
    hb.memoryMBFree = 512 - n;
    for (int id = 1; id <= OPERATORS.length; id++) {
      OperatorHeartbeat ohb = new OperatorHeartbeat();
      ohb.nodeId = id;
      ohb.state = OperatorHeartbeat.DeployState.ACTIVE;
      ohb.generatedTms = hb.sentTms;
      Stats.OperatorStats window = new Stats.OperatorStats();
      window.windowId = n;
      window.cpuTimeUsed = 7 * n;
      window.checkpointStats = new Stats.CheckpointStats();
      // The checkpoint starts 50 before the heartbeat's sentTms and takes 30.
      window.checkpointStats.checkpointStartTime = hb.sentTms - 50;
      window.checkpointStats.checkpointTime = 30;
      window.inputPorts = Collections.singletonList(port("input", 100 * n));
      window.outputPorts = Collections.singletonList(port("output", 90 * n));
      window.metrics = Collections.<String, Object>singletonMap("words", 11 * n);
      ohb.windowStats.add(window);
      hb.stats.operators.add(ohb);
    }
    return hb;
  }

  /**
   * Builds the port stats for one window; bufferServerBytes is 8 per tuple, so 200 tuples give
   * 1600.
   */
  private static Stats.OperatorStats.PortStats port(String id, int tuples)
  {
    Stats.OperatorStats.PortStats port = new Stats.OperatorStats.PortStats();
    port.id = id;
    port.tupleCount = tuples;
    port.bufferServerBytes = 8 * tuples;
    return port;
  }

  /**
   * Prints by record class: container metrics through their key and value toString, container meta
   * and operator records field by field, and anything else through toString.
   */
  private static void print(MetricsRecord r)
  {
    if (r instanceof ContainerMetricRecord) {
      System.out.println("  container metrics " + ((ContainerMetricRecord)r).getKey() + " " + ((ContainerMetricRecord)r).getValue());
    } else if (r instanceof ContainerMetaRecord) {
      ContainerMetaRecord.ContainerMetaValue v = ((ContainerMetaRecord)r).getValue();
      System.out.println("  container meta " + ((ContainerMetaRecord)r).getKey().containerId + ": buffer server " + v.bufferServerHost + ":"
          + v.bufferServerPort + " jvm " + v.jvmName + " operators " + v.operatorIds);
    } else if (r instanceof PhysicalOperatorMetricRecord) {
      PhysicalOperatorMetricRecord.PhysicalOperatorMetricValue v = ((PhysicalOperatorMetricRecord)r).getValue();
      StringBuilder s = new StringBuilder("  operator " + ((PhysicalOperatorMetricRecord)r).getKey().operatorId + " " + v.operatorName
          + " window " + v.windowId + " cpu " + v.cpuTimeUsed + " checkpoint " + v.checkpointMetrics.checkpointTime + "ms processed "
          + v.totalTuplesProcessed + " cpuNanosPMSMA " + v.cpuNanosPMSMA);
      // Input ports are printed before output ports.
      for (Map<String, PortMetrics> ports : Arrays.asList(v.inputPortsStats, v.outputPortsStats)) {
        for (PortMetrics p : ports.values()) {
          s.append("; port ").append(p.portName).append(" tuples ").append(p.tupleCount).append(" total ").append(p.totalTuples)
              .append(" tuplesPMSMA ").append(p.tuplesPMSMA).append(" queueSizeMA ").append(p.queueSizeMA);
        }
      }
      System.out.println(s);
    } else {
      System.out.println("  " + r);
    }
  }
}
