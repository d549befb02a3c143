/*
 * Builds one physical operator stats record, one hourly historical auto-metrics record and one app
 * stats record, and writes them back to back into a byte buffer. It then reads them back in a loop
 * that repeats meta, data and EOR for each record. Each pass consumes exactly one record, so the
 * loop ends when the buffer runs out. The meta and length of each record are printed, with the
 * fields of the operator and app stats records and toString for the rest.
 */
package com.dalvino.metrics.example;

import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.TimeBucket;
import com.dalvino.metrics.api.objects.records.AppStatsRecordData;
import com.dalvino.metrics.api.objects.records.HistoricalAggregateRecordData;
import com.dalvino.metrics.api.objects.records.MetricsRecord;
import com.dalvino.metrics.api.objects.records.PhysicalOperatorStatsRecordData;
import com.dalvino.metrics.api.objects.records.PhysicalOperatorStatsRecordData.PhysicalOperatorStatsValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;

/**
 * Writes three records of the metrics API into one byte stream, reads them back and prints them.
 */
public class ApiExample
{
  public static void main(String[] args) throws Exception
  {
    // Each record is created from its type and gets its timestamp on the meta; the key and value
    // fields are then set on the typed record data.
    MetricsRecord opStats = MetricsRecord.getNewMetricsRecordInstance(RecordType.PHYSICAL_OPSTATS);
    opStats.getRecordMeta().setTimestamp(System.currentTimeMillis());
    PhysicalOperatorStatsRecordData opData = (PhysicalOperatorStatsRecordData)opStats.getRecordData();
    opData.getKey().operatorId = 3;
    opData.getKey().containerId = "container_01";
    opData.getKey().windowId = 1001;
    PhysicalOperatorStatsValue v = opData.getValue();
    v.operatorName = "counter";
    v.deployState = "ACTIVE";
    v.totalTuplesProcessed = 4200;
    v.checkpointMetrics.checkpointStartTime = 1700000000000L;
    v.checkpointMetrics.checkpointTime = 35;
    PhysicalOperatorStatsValue.PortMetrics in = new PhysicalOperatorStatsValue.PortMetrics();
    in.portName = "input";
    in.tupleCount = 42;
    in.totalTuples = 4200;
    // The port is keyed by its own portName, so the lookup of input below finds it.
    v.inputPortsStats.put(in.portName, in);

    MetricsRecord hist = MetricsRecord.getNewMetricsRecordInstance(RecordType.HISTORICAL_AUTOMETRICS_HOUR);
    hist.getRecordMeta().setTimestamp(System.currentTimeMillis());
    HistoricalAggregateRecordData histData = (HistoricalAggregateRecordData)hist.getRecordData();
    histData.getKey().operatorName = "counter";
    histData.getKey().timeBucket = new TimeBucket(TimeBucket.BucketType.HOUR, 1699999200000L);
    histData.getKey().metricType = HistoricalAggregateRecordData.MetricType.OPERATOR_AUTOMETRICS;
    // This is one metric, count, with one aggregation, SUM = 9000.
    histData.getValue().aggregates = Collections.singletonMap("count", Collections.<String, Number>singletonMap("SUM", 9000L));

    MetricsRecord app = MetricsRecord.getNewMetricsRecordInstance(RecordType.APP_STATS);
    app.getRecordMeta().setTimestamp(System.currentTimeMillis());
    AppStatsRecordData appData = (AppStatsRecordData)app.getRecordData();
    appData.getKey().windowId = 1001;
    appData.getValue().allocatedContainers = 2;
    appData.getValue().numOperators = 4;
    appData.getValue().criticalPath = new int[] {1, 3, 4};

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Records are written with nothing between them; the reader finds where each one ends from its
    // own meta and EOR.
    for (MetricsRecord r : new MetricsRecord[] {opStats, hist, app}) {
      r.write(out);
    }
    System.out.println("Wrote 3 records, " + bytes.size() + " bytes");

    DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // available() here is the count of unread bytes in the buffer, so the loop runs once per
    // record, three times.
    while (din.available() > 0) {
      MetricsRecord r = MetricsRecord.getMetricsRecordInstance(din);
      r.getRecordData().readFields(din);
      // This must follow readFields: the EOR closes the record and yields its length, which does
      // not include the EOR.
      long length = MetricsRecord.readEORData(din);
      System.out.println(r.getRecordMeta() + " recordLength=" + length);
      if (r.getRecordData() instanceof PhysicalOperatorStatsRecordData) {
        PhysicalOperatorStatsRecordData d = (PhysicalOperatorStatsRecordData)r.getRecordData();
        // This is non-null only because the record written above put its port under input; a
        // record without that port would leave p null.
        PhysicalOperatorStatsValue.PortMetrics p = d.getValue().inputPortsStats.get("input");
        System.out.println("  operator " + d.getKey().operatorId + " in " + d.getKey().containerId + " window " + d.getKey().windowId
            + ": " + d.getValue().operatorName + " " + d.getValue().deployState + " processed=" + d.getValue().totalTuplesProcessed
            + " checkpoint=" + d.getValue().checkpointMetrics.checkpointStartTime + "/" + d.getValue().checkpointMetrics.checkpointTime + "ms"
            + " port " + p.portName + " tupleCount=" + p.tupleCount + " totalTuples=" + p.totalTuples);
      } else if (r.getRecordData() instanceof AppStatsRecordData) {
        AppStatsRecordData d = (AppStatsRecordData)r.getRecordData();
        System.out.println("  window " + d.getKey().windowId + ": allocatedContainers=" + d.getValue().allocatedContainers
            + " numOperators=" + d.getValue().numOperators + " criticalPath=" + java.util.Arrays.toString(d.getValue().criticalPath));
      } else {
        // The historical record ends up here and is printed through its toString.
        System.out.println("  " + r.getRecordData());
      }
    }
  }
}
