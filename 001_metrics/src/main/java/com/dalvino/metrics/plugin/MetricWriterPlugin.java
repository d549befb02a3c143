/*
 * Hooks into DAG execution to persist application metrics through a MetricsWriter backed by an
 * HDFS store. setup() narrows the configured metrics directory to a per-application path and
 * records that path in a file under the application path. It then creates the writer, registers a
 * container-heartbeat handler and starts the logical collection thread, which shares the writer.
 * Each heartbeat yields container metric, container meta, per-window physical operator and
 * physical auto-metric records, in that order. teardown() stops and joins the thread before
 * closing the writer, so that thread does not write to a closed writer.
 */
package com.dalvino.metrics.plugin;

import com.dalvino.api.Context;
import com.dalvino.api.Stats;
import com.dalvino.common.util.Pair;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.records.ContainerMetaRecord;
import com.dalvino.metrics.objects.records.ContainerMetricRecord;
import com.dalvino.metrics.objects.records.LogicalAutoMetricRecord;
import com.dalvino.metrics.objects.records.LogicalOperatorMetricRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.objects.records.PhysicalAutoMetricRecord;
import com.dalvino.metrics.objects.records.PhysicalOperatorMetricRecord;
import com.dalvino.metrics.objects.records.PortMetrics;
import com.dalvino.metrics.store.impl.HDFSStore;
import com.dalvino.metrics.store.impl.HDFSStoreConf;
import com.dalvino.metrics.writer.MetricsWriter;
import com.dalvino.stram.api.StreamingContainerUmbilicalProtocol;
import com.dalvino.stram.plan.logical.LogicalPlan;
import com.dalvino.stram.plan.physical.OperatorStatus;
import com.dalvino.stram.webapp.LogicalOperatorInfo;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.apache.apex.engine.api.DAGExecutionPlugin;
import org.apache.apex.engine.api.DAGExecutionPluginContext;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricWriterPlugin implements DAGExecutionPlugin
{
  Logger logger = LoggerFactory.getLogger(MetricWriterPlugin.class);
  /**
   * Name of the file, placed directly under the application path, that stores the per-application
   * metrics directory.
   */
  public static final String METRICS_LOCATION_FILE = "metrics.path";
  MetricsWriter writer = null;
  private DAGExecutionPluginContext context;
  private long lastLogicalMetricsCollectionTime = 0;
  private Map<String, Long> lastReadWindowIds = new HashMap<>();
  /**
   * Created and started in setup(); teardown() uses it directly, so setup() must have run first.
   */
  LogicalMetricsCollectionThread collectionThread;

  @Override
  public void setup(DAGExecutionPluginContext context)
  {
    this.context = context;
    // The application name and id from the DAG context become the last two levels of the metrics
    // path.
    String appName = context.getValue(Context.DAGContext.APPLICATION_NAME);
    String appId = context.getValue(Context.DAGContext.APPLICATION_ID);
    Configuration conf = context.getLaunchConfig();

    // Example: base /metrics, name wc and id app_7 give /metrics/wc/app_7. The value is written
    // back into the launch configuration, so the configuration passed to the writer below carries
    // the per-application directory instead of the base.
    String metricsDir = conf.get(HDFSStoreConf.CONF_METRICS_DIR) + "/" + appName + "/" + appId;
    conf.set(HDFSStoreConf.CONF_METRICS_DIR,metricsDir);
    // Write the metrics location file to application path
    try {
      // A failure here, or while creating the writer, aborts setup with a RuntimeException before
      // any handler is registered or thread started.
      writeMetricsLocationFile(metricsDir);
    } catch (IOException e) {
      throw new RuntimeException("Failed to write metrics location file", e);
    }
    try {
      writer = new MetricsWriter(new HDFSStore(), conf);
    } catch (IOException e) {
      throw new RuntimeException("Failed to create Metrics writer. ", e);
    }

    // Registered only after the writer exists, because every heartbeat path writes through it; the
    // thread started below shares the same writer instance.
    context.register(DAGExecutionPluginContext.HEARTBEAT, new DAGExecutionPluginContext.Handler<StreamingContainerUmbilicalProtocol.ContainerHeartbeat>()
    {
      @Override
      public void handle(StreamingContainerUmbilicalProtocol.ContainerHeartbeat arg)
      {
        MetricWriterPlugin.this.handleHeartbeat(arg);
      }
    });

    collectionThread = new LogicalMetricsCollectionThread(context, writer);
    collectionThread.start();
  }

  /**
   * Writes the metrics directory into the location file that setup() places under the application
   * path.
   */
  private void writeMetricsLocationFile(String metricsDir) throws IOException
  {
    String appPath = context.getApplicationContext().getApplicationPath();
    FileSystem fs = null;
    FSDataOutputStream out = null;
    try {
      // A new, uncached FileSystem instance, so closing it in the finally block does not close an
      // instance shared elsewhere.
      fs = FileSystem.newInstance(context.getLaunchConfig());
      // create() replaces any existing file, and writeUTF stores the path as a two-byte length
      // followed by modified UTF-8, so readers need readUTF to get it back.
      out = fs.create(new Path(appPath + "/" + METRICS_LOCATION_FILE));
      out.writeUTF(metricsDir);
    } finally {
      if (out != null) {
        out.close();
      }
      if (fs != null) {
        fs.close();
      }
    }

  }

  public void teardown()
  {
    // Order matters here: the flag is set, join waits for the loop to exit (up to about one sleep
    // interval), and only then is the shared writer closed.
    collectionThread.finish();

    try {
      collectionThread.join();
    } catch (InterruptedException e) {
      logger.error("Failed to wait for thread to join.", e);
    }
    try {
      // Closed last, after the thread that shares it has stopped; a failure to close is only
      // logged.
      writer.close();
    } catch (IOException e) {
      logger.error("Failed to close the writer.", e);
    }
  }

  /**
   * Writes four record kinds per heartbeat in a fixed order. An exception in one skips the kinds
   * after it for this heartbeat, is logged, and is rethrown wrapped in a RuntimeException to the
   * code that called the handler.
   */
  private void handleHeartbeat(StreamingContainerUmbilicalProtocol.ContainerHeartbeat containerHeartbeat)
  {

    try {
      writePhysicalContainerMetrics(containerHeartbeat);

      writePhysicalContainerMeta(containerHeartbeat);

      writePhysicalOperatorMetrics(containerHeartbeat);

      writePhysicalAutoMetrics(containerHeartbeat);

    } catch (Throwable e) {
      logger.error("Something wrong happened", e);
      throw new RuntimeException(e);
    }
  }

  private void collectLogicalMetrics() throws IOException, JSONException
  {
    long currentTime = System.currentTimeMillis();
    // Don't try reading more than once every second for all in total logical operators
    if ((currentTime - lastLogicalMetricsCollectionTime) < 1000) {
      logger.info("Don't log logical metrics yet.");
      return;
    }
    lastLogicalMetricsCollectionTime = currentTime;

    for (LogicalOperatorInfo info : context.getLogicalOperatorInfoList()) {
      // Don't do anything till at least one new window is available for reading.
      if (info.currentWindowId <= getLastReadWindowId(info.name)) {
        continue;
      }
      writeLogicalAutoMetrics(info, context.getWindowMetrics(info.name));
      writeLogicalOperatorMetrics(info);

      lastReadWindowIds.put(info.name, info.currentWindowId);
    }

  }

  private void writeLogicalAutoMetrics(LogicalOperatorInfo info, Queue<Pair<Long, Map<String, Object>>> windowMetrics) throws IOException, JSONException
  {
    logger.error("Current WindowID: " + info.currentWindowId);
    LogicalAutoMetricRecord record = (LogicalAutoMetricRecord)MetricsRecord.getNewMetricsRecordInstance(RecordType.LOGICAL_AUTOMETRIC);
    LogicalAutoMetricRecord.LogicalAutoMetricKey key = record.getKey();
    key.operatorName = info.name;
    key.windowId = info.currentWindowId;

    LogicalAutoMetricRecord.LogicalAutoMetricValue value = record.getValue();
    value.logicalMetrics = new JSONObject();
    if (windowMetrics != null) {
      ArrayList<Pair<Long, Map<String, Object>>> metrics = new ArrayList<>(windowMetrics);
      // Search from the newest entry for the current window
      int i = metrics.size() - 1;
      while (i >= 0) {
        Pair<Long, Map<String, Object>> pair = metrics.get(i);
        if (pair.first == info.currentWindowId) {
          logger.error("Found matching windowID");
          for (Map.Entry<String, Object> entry : pair.second.entrySet()) {
            value.logicalMetrics.put(entry.getKey(), entry.getValue());
          }
          break;
        }
        i--;
      }
    }
    logger.error("Written logical metric : "+value.logicalMetrics.toString());

    writer.writeRecordAsync(record);
  }

  private void writeLogicalOperatorMetrics(LogicalOperatorInfo info) throws IOException
  {
    LogicalOperatorMetricRecord record = (LogicalOperatorMetricRecord)MetricsRecord.getNewMetricsRecordInstance(RecordType.LOGICAL_OPERATOR_METRIC);
    LogicalOperatorMetricRecord.LogicalOperatorMetricKey key = record.getKey();

    key.operatorName = info.name;
    key.windowId = info.currentWindowId;

    LogicalOperatorMetricRecord.LogicalOperatorMetricValue value = record.getValue();
    value.totalTuplesProcessed = info.totalTuplesProcessed;
    value.totalTuplesEmitted = info.totalTuplesEmitted;
    value.tuplesProcessedPSMA = info.tuplesProcessedPSMA;
    value.tuplesEmittedPSMA = info.tuplesEmittedPSMA;
    value.checkpointTimeMA = info.checkpointTimeMA;
    value.latencyMA = info.latencyMA;
    value.cpuPercentageMA = info.cpuPercentageMA;
    value.throughputCalculationInterval = context.getDAG().getValue(LogicalPlan.THROUGHPUT_CALCULATION_INTERVAL);
    value.throughputCalculationMaxSamples = context.getDAG().getValue(LogicalPlan.THROUGHPUT_CALCULATION_MAX_SAMPLES);

    writer.writeRecordAsync(record);
  }

  private long getLastReadWindowId(String name)
  {
    Long lastReadWindowId = lastReadWindowIds.get(name);
    if (lastReadWindowId == null) {
      return 0;
    } else {
      return lastReadWindowId;
    }
  }

  /**
   * Emits one record for each window stat of each operator in the heartbeat, keyed by physical
   * operator id and window id; the stat's metrics map is copied entry by entry into a JSON object,
   * so an empty map gives an empty object.
   */
  private void writePhysicalAutoMetrics(StreamingContainerUmbilicalProtocol.ContainerHeartbeat chb) throws IOException, JSONException
  {
    for (StreamingContainerUmbilicalProtocol.OperatorHeartbeat ohb : chb.stats.operators) {
      for (Stats.OperatorStats windowStat : ohb.windowStats) {
        PhysicalAutoMetricRecord record = (PhysicalAutoMetricRecord)MetricsRecord.getNewMetricsRecordInstance(RecordType.PHYSICAL_AUTOMETRIC);
        PhysicalAutoMetricRecord.PhysicalAutoMetricKey key = record.getKey();
        key.operatorId = ohb.nodeId;
        key.windowId = windowStat.windowId;

        PhysicalAutoMetricRecord.PhysicalAutoMetricValue value = record.getValue();
        value.physicalMetrics = new JSONObject();
        for (Map.Entry<String, Object> entry : windowStat.metrics.entrySet()) {
          value.physicalMetrics.put(entry.getKey(), entry.getValue());
        }
        writer.writeRecordAsync(record);
      }
    }
  }

  /**
   * Emits one record for each window stat of each operator, keyed by container id and operator id.
   * The window id goes into the value, so records for different windows of one operator share a
   * key. Per-window figures come from the heartbeat, while totals and moving averages come from
   * the engine's stored status for the operator.
   */
  private void writePhysicalOperatorMetrics(StreamingContainerUmbilicalProtocol.ContainerHeartbeat chb) throws IOException
  {
    for (StreamingContainerUmbilicalProtocol.OperatorHeartbeat ohb : chb.stats.operators) {
      for (Stats.OperatorStats windowStat : ohb.windowStats) {
        PhysicalOperatorMetricRecord record = (PhysicalOperatorMetricRecord)MetricsRecord.getNewMetricsRecordInstance(RecordType.PHYSICAL_OPERATOR_METRIC);
        PhysicalOperatorMetricRecord.PhysicalOperatorMetricKey key = record.getKey();
        key.containerId = chb.getContainerId();
        key.operatorId = ohb.nodeId;

        PhysicalOperatorMetricRecord.PhysicalOperatorMetricValue value = record.getValue();

        value.operatorName = context.getOperatorName(ohb.nodeId);
        value.generatedTms = ohb.generatedTms;
        value.intervalMs = ohb.intervalMs;
        // The deploy state is stored as the name of the enum constant.
        value.deployState = ohb.getState().name();
        value.windowId = windowStat.windowId;
        value.cpuTimeUsed = windowStat.cpuTimeUsed;

        // Checkpoint fields are filled only for windows that carry checkpoint stats; otherwise
        // they keep the record's initial values.
        if (windowStat.checkpointStats != null) {
          value.checkpointMetrics.checkpointStartTime = windowStat.checkpointStats.checkpointStartTime;
          value.checkpointMetrics.checkpointTime = windowStat.checkpointStats.checkpointTime;
        }

        // Port totals and moving averages come from the physical operator status
        OperatorStatus operatorStatus = (OperatorStatus)context.getPhysicalOperatorStats(ohb.nodeId);

        if (windowStat.inputPorts != null) {
          for (Stats.OperatorStats.PortStats portStats : windowStat.inputPorts) {
            PortMetrics m = new PortMetrics();
            m.portName = portStats.id;
            m.tupleCount = portStats.tupleCount;
            OperatorStatus.PortStatus portStatus = operatorStatus.inputPortStatusList.get(portStats.id);
            m.totalTuples = portStatus.totalTuples;
            // Averages are scaled by 1000 and rounded to a long, so an average of 2.3456 becomes
            // 2346. The same scaling applies to buffer-server bytes and queue size below, and to
            // the output ports.
            m.tuplesPMSMA = Math.round(portStatus.tuplesPMSMA.getAvg() * 1000);
            m.endWindowTimestamp = portStats.endWindowTimestamp;
            m.bufferServerBytes = portStats.bufferServerBytes;
            m.bufferServerBytesPMSMA = Math.round(portStatus.bufferServerBytesPMSMA.getAvg() * 1000);
            m.queueSize = portStats.queueSize;
            m.queueSizeMA = Math.round(portStatus.queueSizeMA.getAvg() * 1000);
            // Keyed by port id, so a port id repeated within one window stat keeps only its last
            // entry.
            value.inputPortsStats.put(portStats.id, m);
          }
        }

        // Same mapping as for the input ports, but it reads the output port status map and fills
        // the output map.
        if (windowStat.outputPorts != null) {
          for (Stats.OperatorStats.PortStats portStats : windowStat.outputPorts) {
            PortMetrics m = new PortMetrics();
            m.portName = portStats.id;
            m.tupleCount = portStats.tupleCount;
            OperatorStatus.PortStatus portStatus = operatorStatus.outputPortStatusList.get(portStats.id);
            m.totalTuples = portStatus.totalTuples;
            m.tuplesPMSMA = Math.round(portStatus.tuplesPMSMA.getAvg() * 1000);
            m.endWindowTimestamp = portStats.endWindowTimestamp;
            m.bufferServerBytes = portStats.bufferServerBytes;
            m.bufferServerBytesPMSMA = Math.round(portStatus.bufferServerBytesPMSMA.getAvg() * 1000);
            m.queueSize = portStats.queueSize;
            m.queueSizeMA = Math.round(portStatus.queueSizeMA.getAvg() * 1000);
            value.outputPortsStats.put(portStats.id, m);
          }
        }

        // Operator-level totals and averages are read from the status at write time, so every
        // window record of one operator in this heartbeat carries the same values.
        value.totalTuplesProcessed = operatorStatus.totalTuplesProcessed.get();
        value.totalTuplesEmitted = operatorStatus.totalTuplesEmitted.get();
        value.currentWindowId = operatorStatus.currentWindowId.get();
        value.tuplesProcessedPSMA = operatorStatus.getTuplesProcessedPSMA();
        value.tuplesEmittedPSMA = operatorStatus.getTuplesEmittedPSMA();
        value.checkpointTimeMA = operatorStatus.checkpointTimeMA.getAvg();
        // Uses the same scale-by-1000 rounding as the port averages, while checkpoint time and
        // latency above and below are copied without that scaling.
        value.cpuNanosPMSMA = Math.round(operatorStatus.cpuNanosPMSMA.getAvg() * 1000);
        value.latencyMA = operatorStatus.getLatencyMA();
        // Throughput settings are read from the DAG for each record, so every record carries the
        // values in effect when it was built.
        value.throughputCalculationInterval = context.getDAG().getValue(LogicalPlan.THROUGHPUT_CALCULATION_INTERVAL);
        value.throughputCalculationMaxSamples = context.getDAG().getValue(LogicalPlan.THROUGHPUT_CALCULATION_MAX_SAMPLES);

        writer.writeRecordAsync(record);
      }
    }
  }

  /**
   * Writes one record per heartbeat, keyed by container id, holding the buffer server host and
   * port, the JVM name and the ids of the operators the heartbeat reported, in heartbeat order.
   */
  private void writePhysicalContainerMeta(StreamingContainerUmbilicalProtocol.ContainerHeartbeat chb) throws IOException
  {
    //Write container meta data
    ContainerMetaRecord record = (ContainerMetaRecord)MetricsRecord.getNewMetricsRecordInstance(RecordType.CONTAINER_META);
    ContainerMetaRecord.ContainerMetaKey key = record.getKey();
    key.containerId = chb.getContainerId();

    ContainerMetaRecord.ContainerMetaValue value = record.getValue();

    value.bufferServerHost = chb.bufferServerHost;
    value.bufferServerPort = chb.bufferServerPort;
    value.jvmName = chb.jvmName;

    // The start time is not taken from the heartbeat; it is written as 0.
    value.containerStartTime = 0;
    value.operatorIds = Lists.newArrayList();
    for (StreamingContainerUmbilicalProtocol.OperatorHeartbeat operator : chb.stats.operators) {
      value.operatorIds.add(operator.nodeId);
    }
    writer.writeRecordAsync(record);
  }

  /**
   * Writes one record per heartbeat, keyed by container id, with GC count and time, free memory in
   * MB and the heartbeat's sent timestamp; it is the first record written for each heartbeat.
   */
  private void writePhysicalContainerMetrics(StreamingContainerUmbilicalProtocol.ContainerHeartbeat chb) throws IOException
  {
    //Write container Metrics
    ContainerMetricRecord record = (ContainerMetricRecord)MetricsRecord.getNewMetricsRecordInstance(RecordType.PHYSICAL_CONTAINER_METRIC);
    ContainerMetricRecord.ContainerMetricKey key = record.getKey();
    key.containerId = chb.getContainerId();

    ContainerMetricRecord.ContainerMetricValue value = record.getValue();
    value.gcCollectionCount = chb.gcCollectionCount;
    value.gcCollectionTime = chb.gcCollectionTime;
    value.heartbeatSentTimeMS = chb.sentTms;
    value.memoryMBFree = chb.memoryMBFree;

    writer.writeRecordAsync(record);
  }
}
