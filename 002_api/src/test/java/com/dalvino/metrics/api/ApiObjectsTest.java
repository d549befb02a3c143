/*
 * Unit tests for the API value objects. MetaFile and IndexRecord are written through the Writable
 * helper and read back into fresh instances. Historical record types are checked against bucket
 * and metric type in both directions, and the dimensions scheme string is parsed.
 * DefaultAppMetricProcessor is driven by a MetricState stub whose metrics exist only for the
 * completed window. The tests share no state.
 */
package com.dalvino.metrics.api;

import com.dalvino.metrics.api.aggregation.MetricsDimensionsScheme;
import com.dalvino.metrics.api.appmetrics.DefaultAppMetricProcessor;
import com.dalvino.metrics.api.appmetrics.MetricState;
import com.dalvino.metrics.api.objects.MetaFile;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.TimeBucket;
import com.dalvino.metrics.api.objects.records.HistoricalAggregateRecordData;
import com.dalvino.metrics.api.objects.records.HistoricalAggregateRecordData.MetricType;
import com.dalvino.metrics.api.objects.records.IndexRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.io.Writable;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ApiObjectsTest
{
  /**
   * Serializes w into an in-memory buffer and returns a stream over exactly those bytes, so
   * available() on the result counts what write produced.
   */
  private static DataInputStream written(Writable w) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    w.write(new DataOutputStream(bytes));
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  public void metaFileKeepsPartsIndexesPropertiesAndTempQueue() throws IOException
  {
    MetaFile meta = new MetaFile();
    meta.setMajorVersion(1);
    meta.addPartFile("metric.1");
    meta.addPartFile("metric.2");
    meta.addIndexFile("_INDEX_.1");
    meta.addProperty("appName", "wc");
    meta.addTempFile("tmp.1");
    meta.addTempFile("tmp.2");

    MetaFile read = new MetaFile();
    // The stale part entry is added before readFields so that the part-list assertion below proves
    // reading replaces the existing list rather than appending to it.
    read.addPartFile("stale");
    read.readFields(written(meta));
    assertEquals(1, read.getMajorVersion());
    assertEquals(Arrays.asList("metric.1", "metric.2"), read.getPartList());
    assertEquals(Collections.singletonList("_INDEX_.1"), read.getIndexList());
    assertEquals("wc", read.getProperty("appName"));
    // Temp files come back oldest first: getLatestTempFile gives tmp.1 until removeTempFile drops
    // it, then tmp.2, then null once the list is empty, and one more removal has to throw.
    assertEquals("tmp.1", read.getLatestTempFile());
    read.removeTempFile();
    assertEquals("tmp.2", read.getLatestTempFile());
    read.removeTempFile();
    assertNull(read.getLatestTempFile());
    try {
      read.removeTempFile();
      fail("removing from an empty temp list must throw");
    } catch (RuntimeException expected) {
      // expected
    }
  }

  @Test
  public void indexRecordIsTwentyFourBytes() throws IOException
  {
    DataInputStream in = written(new IndexRecord(77L, 3, 4096L));
    // The written form must be exactly IndexRecord.size() bytes and readFields must consume all of
    // it, so size() and the fields' encoding have to change together.
    assertEquals(IndexRecord.size(), in.available());
    IndexRecord read = new IndexRecord();
    read.readFields(in);
    assertEquals(77L, read.timestamp);
    assertEquals(3, read.partNumber);
    assertEquals(4096L, read.offset);
    assertEquals(0, in.available());
  }

  @Test
  public void historicalRecordTypesMapBothWays()
  {
    for (TimeBucket.BucketType bucket : TimeBucket.BucketType.bucketsInOrder) {
      for (MetricType metric : MetricType.values()) {
        RecordType type = HistoricalAggregateRecordData.getRecordType(bucket, metric);
        assertEquals(metric, HistoricalAggregateRecordData.getMetricType(type));
        // Each bucket and metric pair must give a type whose name ends in the bucket suffix, _MIN
        // for MINUTE and _ plus the bucket name otherwise; HOUR with APP_STATS gives
        // HISTORICAL_APP_STATS_HOUR, as checked below.
        assertTrue(type.name().endsWith(bucket == TimeBucket.BucketType.MINUTE ? "_MIN" : "_" + bucket.name()));
      }
    }
    assertEquals(RecordType.HISTORICAL_APP_STATS_HOUR, HistoricalAggregateRecordData.getRecordType(TimeBucket.BucketType.HOUR, MetricType.APP_STATS));
    try {
      // APP_STATS is not one of the historical types, so getMetricType has to reject it with
      // IllegalArgumentException.
      HistoricalAggregateRecordData.getMetricType(RecordType.APP_STATS);
      fail("a non-historical type has no metric type");
    } catch (IllegalArgumentException expected) {
      // expected
    }
  }

  @Test
  public void dimensionsSchemeParsesBucketsAndAggregations()
  {
    // Time buckets go before the semicolon and aggregations after it, each comma separated; the
    // same aggregation list is expected whatever dimension name is asked for.
    MetricsDimensionsScheme scheme = new MetricsDimensionsScheme("1m,1h;SUM,MAX");
    assertArrayEquals(new String[] {"1m", "1h"}, scheme.getTimeBuckets());
    assertArrayEquals(new String[] {"SUM", "MAX"}, scheme.getDimensionAggregationsFor("any"));
    // Without a string the defaults are the buckets 1m, 1h and 1d and seven aggregations.
    MetricsDimensionsScheme defaults = new MetricsDimensionsScheme();
    assertArrayEquals(new String[] {"1m", "1h", "1d"}, defaults.getTimeBuckets());
    assertEquals(7, defaults.getDimensionAggregationsFor("any").length);
  }

  @Test
  public void defaultProcessorGathersEachOperatorAtTheCompletedWindow()
  {
    final Map<String, Object> in = Collections.<String, Object>singletonMap("tuples", 10L);
    final Map<String, Object> out = Collections.<String, Object>singletonMap("tuples", 4L);
    MetricState state = new MetricState()
    {
      @Override
      public Map<String, Object> getPhysicalMetrics(String operatorName, int partitionId, long windowId)
      {
        // Physical metrics throw, so the test also requires the processor to use only the logical
        // metrics.
        throw new UnsupportedOperationException();
      }

      @Override
      public Map<String, Object> getLogicalMetrics(String operatorName, long windowId)
      {
        // Metrics exist only for window 42, the completed window reported below, so the processor
        // gets non-null maps only if it asks for that window.
        return windowId == 42 ? (operatorName.equals("in") ? in : out) : null;
      }

      @Override
      public Set<String> getOperatorSet()
      {
        return new LinkedHashSet<>(Arrays.asList("in", "out"));
      }

      @Override
      public long getAppCompletedWindow()
      {
        return 42;
      }
    };
    DefaultAppMetricProcessor processor = new DefaultAppMetricProcessor()
    {
      @Override
      public Map<String, Object> computeAppLevelMetrics(Map<String, Map<String, Object>> operatorMetrics)
      {
        Map<String, Object> result = new HashMap<>();
        result.put("dropped", (Long)operatorMetrics.get("in").get("tuples") - (Long)operatorMetrics.get("out").get("tuples"));
        return result;
      }
    };
    // The overridden method receives the per-operator maps keyed by operator name: in has 10
    // tuples and out has 4, so the result is dropped = 10 - 4 = 6.
    assertEquals(Collections.<String, Object>singletonMap("dropped", 6L), processor.computeAppLevelMetrics(state));
  }
}
