/*
 * Runs a background loop that, about once a second, reads the logical operator list from the
 * plugin context and turns it into metric records for the MetricsWriter. Each pass first writes
 * per-window auto-metric records for windows not yet written, then one summary record per
 * operator. The only state kept across passes is the highest window id already written for each
 * operator. The loop ends when finish() sets the volatile flag, and the thread exits at its next
 * check of that flag.
 */
package com.dalvino.metrics.plugin;

import com.dalvino.common.util.Pair;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.records.LogicalAutoMetricRecord;
import com.dalvino.metrics.objects.records.LogicalOperatorMetricRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.writer.MetricsWriter;
import com.dalvino.stram.plan.logical.LogicalPlan;
import com.dalvino.stram.webapp.LogicalOperatorInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.apex.engine.api.DAGExecutionPluginContext;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicalMetricsCollectionThread extends Thread
{
  private Logger logger = LoggerFactory.getLogger(LogicalMetricsCollectionThread.class);
  /**
   * Volatile so the value set by finish() from another thread is seen by this loop without further
   * locking.
   */
  private volatile boolean done = false;
  private DAGExecutionPluginContext context;
  private MetricsWriter writer;
  /**
   * Keyed by logical operator name, it holds the highest window id whose auto-metrics were passed
   * to the writer; only the run loop reads or changes it.
   */
  private Map<String, Long> lastReadAutoMetrics = new HashMap<>();

  public LogicalMetricsCollectionThread(DAGExecutionPluginContext context, MetricsWriter writer)
  {
    this.context = context;
    this.writer = writer;
  }

  @Override
  public void run()
  {
    while (!done) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // An interrupt is only logged and does not end the loop, so stopping depends on finish()
        // and the done check that follows.
        logger.error("Error while sleeping.", e);
      }
      // Rechecked after the sleep so that a finish() call made during the sleep ends the thread
      // without another round of writes.
      if (done) {
        break;
      }
      List<LogicalOperatorInfo> infoList = context.getLogicalOperatorInfoList();
      // Auto-metrics are written before the summary records, so an exception in the first call
      // skips the second for this pass; any Throwable is logged and the next pass still runs.
      try {
        writeLogicalAutoMetrics(infoList);

        writeLogicalOperatorMetrics(infoList);

      } catch (Throwable e) {
        logger.error("Failed.", e);
      }
    }

  }

  /**
   * Builds one record per operator, keyed by name and current window id, copying totals and moving
   * averages from the info object; the DAG's throughput interval and sample limit are read again
   * for each record.
   */
  private void writeLogicalOperatorMetrics(List<LogicalOperatorInfo> infoList) throws IOException
  {
    for (LogicalOperatorInfo info : infoList) {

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
  }

  private void writeLogicalAutoMetrics(List<LogicalOperatorInfo> infoList) throws JSONException, IOException
  {
    for (LogicalOperatorInfo info : infoList) {

      Queue<Pair<Long, Map<String, Object>>> windowMetrics = context.getWindowMetrics(info.name);
      if (windowMetrics != null) {
        // Copies the queue into a list so that this pass walks a fixed snapshot of its entries.
        ArrayList<Pair<Long, Map<String, Object>>> metrics = new ArrayList<>(windowMetrics);
        for (Pair<Long, Map<String, Object>> metric : metrics) {

          // Only write windows newer than the last one written for this operator
          Long lastReadWindowId = lastReadAutoMetrics.get(info.name) == null ? 0 : lastReadAutoMetrics.get(info.name);
          // An operator with no entry starts at 0. Example: last written is 5 and the queue holds
          // windows 4, 5, 6, 7, so 4 and 5 are skipped, 6 and 7 are written, and the mark ends at
          // 7. The mark moves after each write, so an entry older than one already written in the
          // same pass is also skipped.
          if( lastReadWindowId < metric.first) {
            LogicalAutoMetricRecord record = (LogicalAutoMetricRecord)MetricsRecord.getNewMetricsRecordInstance(RecordType.LOGICAL_AUTOMETRIC);
            LogicalAutoMetricRecord.LogicalAutoMetricKey key = record.getKey();
            key.windowId = metric.first;
            key.operatorName = info.name;

            LogicalAutoMetricRecord.LogicalAutoMetricValue value = record.getValue();
            value.logicalMetrics = new JSONObject();

            for (Map.Entry<String, Object> entry : metric.second.entrySet()) {
              value.logicalMetrics.put(entry.getKey(), entry.getValue());
            }

            writer.writeRecordAsync(record);
            logger.error("Written record: "+value.logicalMetrics.toString());
            // Advanced only after the record is passed to the writer, so an exception while
            // building or writing leaves this window eligible on the next pass.
            lastReadAutoMetrics.put(info.name,metric.first);
          }
        }
      }
    }
  }

  /**
   * Only asks the loop to stop; a caller that needs the thread finished must join it afterwards,
   * as the plugin's teardown does.
   */
  public void finish()
  {
    done = true;
  }
}
