/*
 * Record for per-operator logical metrics. The key is an operator name with a window id. The value
 * holds the totals of tuples processed and emitted plus further long counters, one double, and the
 * throughput calculation settings. Key and value are made on first request, and the reader fills
 * them through their readFields methods.
 */
package com.dalvino.metrics.objects.records;

import com.dalvino.metrics.objects.KeyWritable;
import com.dalvino.metrics.objects.RecordMeta;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.Utils;
import com.dalvino.metrics.objects.ValueWritable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LogicalOperatorMetricRecord extends MetricsRecord
{
  private RecordMeta recordMeta = null;

  private LogicalOperatorMetricKey key = null;
  private LogicalOperatorMetricValue value = null;

  public LogicalOperatorMetricRecord(RecordMeta recordMeta)
  {
    this.recordMeta = recordMeta;
  }


  @Override
  public RecordMeta getRecordMeta()
  {
    return recordMeta;
  }

  @Override
  public LogicalOperatorMetricKey getKey()
  {
    // Created lazily and cached, so callers share one key object per record.
    if (key == null)
    {
      key = new LogicalOperatorMetricKey();
    }
    return key;
  }

  @Override
  public LogicalOperatorMetricValue getValue()
  {
    if (value == null)
    {
      value = new LogicalOperatorMetricValue();
    }
    return value;
  }

  public static class LogicalOperatorMetricKey implements KeyWritable
  {
    public String operatorName;
    public long windowId;

    @Override
    public void write(DataOutput out) throws IOException
    {
      // Same byte layout as LogicalAutoMetricKey; only getRecordType tells the two apart.
      out.writeUTF(operatorName);
      out.writeLong(windowId);
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      operatorName = in.readUTF();
      windowId = in.readLong();
    }

    @Override
    public RecordType getRecordType()
    {
      return RecordType.LOGICAL_OPERATOR_METRIC;
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException
    {
      readFields(Utils.readFully(in, expectedBytes));
    }
  }

  public static class LogicalOperatorMetricValue implements ValueWritable
  {
    public long totalTuplesProcessed;
    public long totalTuplesEmitted;
    public long tuplesProcessedPSMA;
    public long tuplesEmittedPSMA;
    public long checkpointTimeMA;
    public long latencyMA;
    public double cpuPercentageMA;
    public long throughputCalculationInterval;
    public long throughputCalculationMaxSamples;

    @Override
    public void write(DataOutput out) throws IOException
    {
      // Serializes eight longs and one double, 9 x 8 = 72 bytes, in a fixed order that readFields
      // must mirror field for field. Adding a field means changing both methods at the same
      // position.
      out.writeLong(totalTuplesProcessed);
      out.writeLong(totalTuplesEmitted);
      out.writeLong(tuplesProcessedPSMA);
      out.writeLong(tuplesEmittedPSMA);
      out.writeLong(checkpointTimeMA);
      out.writeLong(latencyMA);
      out.writeDouble(cpuPercentageMA);
      out.writeLong(throughputCalculationInterval);
      out.writeLong(throughputCalculationMaxSamples);
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      totalTuplesProcessed = in.readLong();
      totalTuplesEmitted = in.readLong();
      tuplesProcessedPSMA = in.readLong();
      tuplesEmittedPSMA = in.readLong();
      checkpointTimeMA = in.readLong();
      latencyMA = in.readLong();
      cpuPercentageMA = in.readDouble();
      throughputCalculationInterval = in.readLong();
      throughputCalculationMaxSamples = in.readLong();
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException
    {
      // Parses from a buffer of exactly expectedBytes. If expectedBytes is less than 72, the parse
      // fails with an end-of-file error from the buffer.
      readFields(Utils.readFully(in, expectedBytes));
    }
  }
}
