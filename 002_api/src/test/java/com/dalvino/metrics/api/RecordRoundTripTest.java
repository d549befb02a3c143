/*
 * Round-trip tests for MetricsRecord. Each record is written, followed by a three-byte trailer,
 * and read back in three steps: getMetricsRecordInstance reads the meta, readFields on the record
 * data reads key and value, and readEORData reads the end-of-record word. roundTrip checks the
 * byte counts and that the trailer is untouched, so each record type's key and value must read
 * back exactly what they wrote. The last test feeds a meta with a zero value length and a word
 * without the EOR marker, and expects both to be rejected with fixed messages.
 */
package com.dalvino.metrics.api;

import com.dalvino.metrics.api.objects.RecordMeta;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.TimeBucket;
import com.dalvino.metrics.api.objects.records.AppStatsRecordData;
import com.dalvino.metrics.api.objects.records.ApplicationMetricRecordData;
import com.dalvino.metrics.api.objects.records.ContainerMetaRecordData;
import com.dalvino.metrics.api.objects.records.ContainerMetricRecordData;
import com.dalvino.metrics.api.objects.records.HistoricalAggregateRecordData;
import com.dalvino.metrics.api.objects.records.LogicalAutoMetricRecordData;
import com.dalvino.metrics.api.objects.records.LogicalOperatorStatsRecordData;
import com.dalvino.metrics.api.objects.records.MetricsRecord;
import com.dalvino.metrics.api.objects.records.PhysicalAutoMetricRecordData;
import com.dalvino.metrics.api.objects.records.PhysicalOperatorStatsRecordData;
import com.dalvino.metrics.api.objects.records.PhysicalOperatorStatsRecordData.PhysicalOperatorStatsValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class RecordRoundTripTest
{
  /**
   * These bytes are written after the record; reading them back unchanged shows the reader stopped
   * at the record's end.
   */
  private static final byte[] TRAILER = {1, 2, 3};

  /**
   * Creates an empty record of the given type with the fixed timestamp 1234, which roundTrip
   * checks after reading.
   */
  private static MetricsRecord newRecord(RecordType type)
  {
    MetricsRecord r = MetricsRecord.getNewMetricsRecordInstance(type);
    r.getRecordMeta().setTimestamp(1234L);
    return r;
  }

  /**
   * Writes the record followed by other bytes, reads it back and checks that exactly the record's
   * bytes were taken and that the EOR carries the record length.
   */
  private static MetricsRecord roundTrip(MetricsRecord r) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    r.write(out);
    // This is the record's size on the wire, taken before the trailer is appended.
    int written = bytes.size();
    out.write(TRAILER);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // The three reads must come in this order on the same stream: the meta first, which picks the
    // record class, then the data, then the EOR. readEORData returns the record length without the
    // EOR itself.
    MetricsRecord read = MetricsRecord.getMetricsRecordInstance(in);
    read.getRecordData().readFields(in);
    assertEquals(written - MetricsRecord.getEORLength(), MetricsRecord.readEORData(in));
    // The layout is meta, key, value, EOR: a record of W written bytes gives W minus the EOR
    // length, which must equal the fixed meta length plus the key and value lengths stored in the
    // meta.
    assertEquals(RecordMeta.getRecordMetaLength() + read.getRecordMeta().getKeyLength() + read.getRecordMeta().getValueLength(),
        written - MetricsRecord.getEORLength());
    byte[] rest = new byte[TRAILER.length];
    in.readFully(rest);
    assertArrayEquals(TRAILER, rest);
    assertEquals(r.getRecordMeta().getRecordType(), read.getRecordMeta().getRecordType());
    assertEquals(1234L, read.getRecordMeta().getTimestamp());
    return read;
  }

  @Test
  public void physicalOperatorStatsWithPortsAndCheckpoint() throws IOException
  {
    MetricsRecord r = newRecord(RecordType.PHYSICAL_OPSTATS);
    PhysicalOperatorStatsRecordData d = (PhysicalOperatorStatsRecordData)r.getRecordData();
    // Only some fields are set. The rest keep their defaults and must survive the trip too, as the
    // null deployState and empty inputPortsStats checks show.
    d.getKey().operatorId = 7;
    d.getKey().containerId = "c1";
    d.getKey().windowId = 99;
    PhysicalOperatorStatsValue v = d.getValue();
    v.operatorName = "op";
    v.cpuNanosPMSMA = 5;
    v.checkpointMetrics.checkpointStartTime = 11;
    v.checkpointMetrics.checkpointTime = 12;
    PhysicalOperatorStatsValue.PortMetrics p = new PhysicalOperatorStatsValue.PortMetrics();
    p.portName = "out";
    p.queueSizeMA = 3;
    v.outputPortsStats.put("out", p);

    PhysicalOperatorStatsRecordData read = (PhysicalOperatorStatsRecordData)roundTrip(r).getRecordData();
    assertEquals(7, read.getKey().operatorId);
    assertEquals("c1", read.getKey().containerId);
    assertEquals(99, read.getKey().windowId);
    assertEquals("op", read.getValue().operatorName);
    // deployState was never set, so a null string has to be written and read back as null.
    assertNull(read.getValue().deployState);
    assertEquals(5, read.getValue().cpuNanosPMSMA);
    assertEquals(11, read.getValue().checkpointMetrics.checkpointStartTime);
    assertEquals(12, read.getValue().checkpointMetrics.checkpointTime);
    // Port metrics sit in a map keyed by port name; both the key and the portName inside the value
    // must come back.
    assertEquals(3, read.getValue().outputPortsStats.get("out").queueSizeMA);
    assertEquals("out", read.getValue().outputPortsStats.get("out").portName);
    assertEquals(0, read.getValue().inputPortsStats.size());
  }

  @Test
  public void everyOtherRecordData() throws IOException
  {
    // There is one round trip per remaining record type, each setting a key field and a value
    // field and checking both after reading; the record variable is reused for every type.
    MetricsRecord r = newRecord(RecordType.PHYSICAL_CONTAINER_STATS);
    ((ContainerMetricRecordData)r.getRecordData()).getKey().containerId = "c2";
    ((ContainerMetricRecordData)r.getRecordData()).getValue().memoryMBFree = 512;
    ContainerMetricRecordData cm = (ContainerMetricRecordData)roundTrip(r).getRecordData();
    assertEquals("c2", cm.getKey().containerId);
    assertEquals(512, cm.getValue().memoryMBFree);

    r = newRecord(RecordType.CONTAINER_META);
    ((ContainerMetaRecordData)r.getRecordData()).getKey().containerId = "c3";
    ((ContainerMetaRecordData)r.getRecordData()).getValue().operatorIds = Arrays.asList(1, 2);
    ((ContainerMetaRecordData)r.getRecordData()).getValue().bufferServerPort = 8080;
    ContainerMetaRecordData meta = (ContainerMetaRecordData)roundTrip(r).getRecordData();
    assertEquals("c3", meta.getKey().containerId);
    assertEquals(Arrays.asList(1, 2), meta.getValue().operatorIds);
    assertEquals(8080, meta.getValue().bufferServerPort);

    r = newRecord(RecordType.LOGICAL_OPSTATS);
    ((LogicalOperatorStatsRecordData)r.getRecordData()).getKey().operatorName = "lop";
    ((LogicalOperatorStatsRecordData)r.getRecordData()).getValue().cpuPercentageMA = 0.25;
    LogicalOperatorStatsRecordData lop = (LogicalOperatorStatsRecordData)roundTrip(r).getRecordData();
    assertEquals("lop", lop.getKey().operatorName);
    // With a delta of 0, the double must come back with exactly the same value.
    assertEquals(0.25, lop.getValue().cpuPercentageMA, 0);

    r = newRecord(RecordType.PHYSICAL_AUTOMETRICS);
    ((PhysicalAutoMetricRecordData)r.getRecordData()).getKey().operatorId = 4;
    ((PhysicalAutoMetricRecordData)r.getRecordData()).getValue().physicalMetrics.put("count", 10L);
    PhysicalAutoMetricRecordData pam = (PhysicalAutoMetricRecordData)roundTrip(r).getRecordData();
    assertEquals(4, pam.getKey().operatorId);
    assertEquals(Collections.singletonMap("count", 10L), pam.getValue().physicalMetrics);

    r = newRecord(RecordType.LOGICAL_AUTOMETRICS);
    ((LogicalAutoMetricRecordData)r.getRecordData()).getKey().windowId = 8;
    ((LogicalAutoMetricRecordData)r.getRecordData()).getValue().logicalMetrics.put("avg", 1.5);
    LogicalAutoMetricRecordData lam = (LogicalAutoMetricRecordData)roundTrip(r).getRecordData();
    assertEquals(8, lam.getKey().windowId);
    assertEquals(Collections.singletonMap("avg", 1.5), lam.getValue().logicalMetrics);

    r = newRecord(RecordType.APP_STATS);
    ((AppStatsRecordData)r.getRecordData()).getKey().windowId = 5;
    ((AppStatsRecordData)r.getRecordData()).getValue().criticalPath = new int[] {2, 4};
    AppStatsRecordData as = (AppStatsRecordData)roundTrip(r).getRecordData();
    assertEquals(5, as.getKey().windowId);
    assertArrayEquals(new int[] {2, 4}, as.getValue().criticalPath);

    r = newRecord(RecordType.APP_METRICS);
    ((ApplicationMetricRecordData)r.getRecordData()).getKey().windowId = 6;
    ((ApplicationMetricRecordData)r.getRecordData()).getValue().applicationMetrics.put("lag", "none");
    ApplicationMetricRecordData am = (ApplicationMetricRecordData)roundTrip(r).getRecordData();
    assertEquals(6, am.getKey().windowId);
    assertEquals(Collections.singletonMap("lag", "none"), am.getValue().applicationMetrics);

    r = newRecord(RecordType.HISTORICAL_APP_STATS_DAY);
    HistoricalAggregateRecordData h = (HistoricalAggregateRecordData)r.getRecordData();
    // App-level historical aggregates use MetricsRecord.OPERATOR_NAME_SUBSTITUTE_FOR_APP in place
    // of an operator name.
    h.getKey().operatorName = MetricsRecord.OPERATOR_NAME_SUBSTITUTE_FOR_APP;
    h.getKey().timeBucket = new TimeBucket(TimeBucket.BucketType.DAY, 86400000L);
    h.getKey().metricType = HistoricalAggregateRecordData.MetricType.APP_STATS;
    h.getValue().aggregates = Collections.singletonMap("latency", Collections.<String, Number>singletonMap("MAX", 40));
    HistoricalAggregateRecordData hr = (HistoricalAggregateRecordData)roundTrip(r).getRecordData();
    assertEquals(TimeBucket.BucketType.DAY, hr.getKey().timeBucket.bucketType);
    assertEquals(86400000L, hr.getKey().timeBucket.timestamp);
    // The key's getRecordType must agree with the type the record was created with,
    // HISTORICAL_APP_STATS_DAY, given bucket DAY and metric APP_STATS.
    assertEquals(RecordType.HISTORICAL_APP_STATS_DAY, hr.getKey().getRecordType());
    // Aggregates map a metric name to aggregation names and numbers; here latency maps MAX to 40.
    assertEquals(h.getValue().aggregates, hr.getValue().aggregates);
  }

  @Test
  public void invalidMetaAndEorAreRejected() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    RecordMeta meta = new RecordMeta();
    meta.setRecordType(RecordType.APP_STATS);
    meta.setTimestamp(1L);
    // Only the key length is set, so the value length stays 0, which getMetricsRecordInstance must
    // refuse with the message below.
    meta.setKeyLength(8);
    meta.write(new DataOutputStream(bytes));
    try {
      MetricsRecord.getMetricsRecordInstance(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      fail("a meta with value length 0 must be rejected");
    } catch (RuntimeException e) {
      assertEquals("RecordMeta was not completely read - ValueLength is 0", e.getMessage());
    }

    bytes.reset();
    // This long has 100 in its upper 32 bits and zeros below, and readEORData must reject it
    // because it does not carry the EOR marker.
    new DataOutputStream(bytes).writeLong(100L << 32);
    try {
      MetricsRecord.readEORData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      fail("a word without the EOR marker must be rejected");
    } catch (RuntimeException e) {
      assertEquals("Failed to validate EOR marker.", e.getMessage());
    }
  }
}
