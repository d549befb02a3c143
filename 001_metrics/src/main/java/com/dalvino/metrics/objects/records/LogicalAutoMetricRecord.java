/*
 * Record for logical auto-metrics. The key names an operator and a window id, and the value
 * carries that operator's metrics as one JSON object. Key and value are created lazily and filled
 * by readFields; QueryFetcher reads these records from a store to answer per-operator lookups.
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

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LogicalAutoMetricRecord extends MetricsRecord
{
  private RecordMeta recordMeta = null;
  private LogicalAutoMetricKey key = null;
  private LogicalAutoMetricValue value = null;

  public LogicalAutoMetricRecord(RecordMeta recordMeta)
  {
    this.recordMeta = recordMeta;
  }

  /**
   * Returns the RecordMeta associated with this LogicalAutoMetricRecord
   */
  @Override
  public RecordMeta getRecordMeta()
  {
    return recordMeta;
  }

  /**
   * Should return a non-null {@link KeyWritable}
   */
  @Override
  public LogicalAutoMetricKey getKey()
  {
    if (key == null)
    {
      key = new LogicalAutoMetricKey();
    }
    return key;
  }

  /**
   * Should return a non-null {@link com.dalvino.metrics.objects.ValueWritable}
   */
  @Override
  public LogicalAutoMetricValue getValue()
  {
    if (value == null)
    {
      value = new LogicalAutoMetricValue();
    }
    return value;
  }


  public static class LogicalAutoMetricKey implements KeyWritable
  {
    public String operatorName;
    public long windowId;

    @Override
    public void write(DataOutput out) throws IOException
    {
      // Operator name first, then window id, and readFields reads them in the same order.
      // QueryFetcher compares operatorName to find a match.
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
      return RecordType.LOGICAL_AUTOMETRIC;
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException
    {
      // Limits parsing to this key's bytes, so the value that follows in the stream is not read as
      // part of the key.
      readFields(Utils.readFully(in, expectedBytes));
    }
  }

  public static class LogicalAutoMetricValue implements ValueWritable
  {
    public JSONObject logicalMetrics;

    @Override
    public void write(DataOutput out) throws IOException
    {
      // The JSON is stored as text in writeUTF form, whose two-byte length prefix limits the
      // encoded text to 65535 bytes.
      out.writeUTF(logicalMetrics.toString());
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      try
      {
        // Malformed JSON text is rethrown unchecked, wrapping the JSONException, because this
        // override may only declare IOException.
        logicalMetrics = new JSONObject(in.readUTF());
      }
      catch (JSONException e)
      {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException
    {
      readFields(Utils.readFully(in, expectedBytes));
    }
  }
}
