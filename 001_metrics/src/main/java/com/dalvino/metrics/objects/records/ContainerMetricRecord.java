/*
 * Record for per-container runtime metrics. The key holds the container id; the value holds free
 * memory in MB, GC collection time and count, and the heartbeat send time. The record holds its
 * RecordMeta and creates its key and value lazily for the reader to fill. The key's write and
 * readFields pass through versionedWrite and versionedRead with the MetricsRecord version pair,
 * but the layout those methods produce does not depend on the versions.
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

public class ContainerMetricRecord extends MetricsRecord
{
  private RecordMeta recordMeta = null;
  private ContainerMetricKey key = null;
  private ContainerMetricValue value = null;

  public ContainerMetricRecord(RecordMeta recordMeta)
  {
    this.recordMeta = recordMeta;
  }

  @Override
  public RecordMeta getRecordMeta()
  {
    return recordMeta;
  }

  @Override
  public ContainerMetricKey getKey()
  {
    // Created on the first call and reused afterwards, so repeated calls return the same key
    // object.
    if (key == null)
    {
      key = new ContainerMetricKey();
    }
    return key;
  }

  @Override
  public ContainerMetricValue getValue()
  {
    if (value == null)
    {
      value = new ContainerMetricValue();
    }
    return value;
  }


  public static class ContainerMetricKey implements KeyWritable
  {
    public String containerId;

    @Override
    public void write(DataOutput out) throws IOException
    {
      // Passes the MetricsRecord version pair on. versionedWrite writes only the UTF container id,
      // whatever the versions are.
      versionedWrite(out, MetricsRecord.majorVersion, MetricsRecord.minorVersion);
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      versionedRead(in, MetricsRecord.majorVersion, MetricsRecord.minorVersion);
    }

    public void versionedWrite(DataOutput out, int majorVersion, int minorVersion) throws IOException
    {
      out.writeUTF(containerId);
    }

    public void versionedRead(DataInput in, int majorVersion, int minorVersion) throws IOException
    {
      containerId = in.readUTF();
    }


    @Override
    public RecordType getRecordType()
    {
      return RecordType.PHYSICAL_CONTAINER_METRIC;
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException
    {
      // Bounds parsing to this key's byte count, then parses through readFields and the versioned
      // path above.
      readFields(Utils.readFully(in, expectedBytes));
    }

    @Override
    public String toString()
    {
      return "ContainerMetricKey{" +
              "containerId='" + containerId + '\'' +
              '}';
    }
  }

  public static class ContainerMetricValue implements ValueWritable
  {
    public int memoryMBFree;
    public long gcCollectionTime;
    public long gcCollectionCount;
    public long heartbeatSentTimeMS;

    @Override
    public void write(DataOutput out) throws IOException
    {
      // This value always serializes to 4 + 8 + 8 + 8 = 28 bytes, in the order readFields reads
      // them back.
      out.writeInt(memoryMBFree);
      out.writeLong(gcCollectionTime);
      out.writeLong(gcCollectionCount);
      out.writeLong(heartbeatSentTimeMS);
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      memoryMBFree = in.readInt();
      gcCollectionTime = in.readLong();
      gcCollectionCount = in.readLong();
      heartbeatSentTimeMS = in.readLong();
    }

    @Override
    public String toString()
    {
      return "ContainerMetricValue{" +
              "memoryMBFree=" + memoryMBFree +
              ", gcCollectionTime=" + gcCollectionTime +
              ", gcCollectionCount=" + gcCollectionCount +
              ", heartbeatSentTimeMS=" + heartbeatSentTimeMS +
              '}';
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException
    {
      readFields(Utils.readFully(in, expectedBytes));
    }
  }

  @Override
  public String toString()
  {
    // Key and value print as null until getKey or getValue has created them.
    return "ContainerMetricRecord{" +
            "recordMeta=" + recordMeta +
            ", key=" + key +
            ", value=" + value +
            '}';
  }
}
