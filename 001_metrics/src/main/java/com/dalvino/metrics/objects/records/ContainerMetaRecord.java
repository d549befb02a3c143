/*
 * Record pairing a container id key with a value that describes the container: start time, buffer
 * server host and port, JVM name, and the ids of the operators it holds. The record keeps the
 * RecordMeta it was built with and creates its key and value on first request. The caller fills
 * them by calling readFields on the returned instances.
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
import java.util.ArrayList;
import java.util.List;

public class ContainerMetaRecord extends MetricsRecord
{
  private RecordMeta recordMeta;
  private ContainerMetaKey key;
  private ContainerMetaValue value;

  public ContainerMetaRecord(RecordMeta recordMeta)
  {
    this.recordMeta = recordMeta;
  }


  public static class ContainerMetaKey implements KeyWritable
  {
    public String containerId;

    @Override
    public RecordType getRecordType()
    {
      return RecordType.CONTAINER_META;
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException
    {
      // Reads exactly expectedBytes into a buffer first, so parsing cannot run into the next
      // record's bytes. Any bytes left unparsed are still consumed from the stream.
      readFields(Utils.readFully(in, expectedBytes));
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
      out.writeUTF(containerId);
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      containerId = in.readUTF();
    }
  }

  public static class ContainerMetaValue implements ValueWritable
  {
    public long containerStartTime;
    public String bufferServerHost;
    public int bufferServerPort;
    public String jvmName;
    public List<Integer> operatorIds;


    @Override
    public void write(DataOutput out) throws IOException
    {
      out.writeLong(containerStartTime);
      out.writeUTF(bufferServerHost);
      out.writeInt(bufferServerPort);
      out.writeUTF(jvmName);
      // The list is written as a count followed by each id, and readFields relies on the count to
      // know how many ints to read. For ids [3, 7] the output is 2, 3, 7.
      out.writeInt(operatorIds.size());
      for (Integer integer : operatorIds)
      {
        out.writeInt(integer);
      }
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
      containerStartTime = in.readLong();
      bufferServerHost = in.readUTF();
      bufferServerPort = in.readInt();
      jvmName = in.readUTF();
      // A new list on each read, so ids from an earlier read of this object are not kept.
      operatorIds = new ArrayList<Integer>();
      int numOperators = in.readInt();
      for (int i = 0; i < numOperators; i++)
      {
        operatorIds.add(in.readInt());
      }
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException
    {
      readFields(Utils.readFully(in, expectedBytes));
    }
  }

  @Override
  public RecordMeta getRecordMeta()
  {
    return recordMeta;
  }

  @Override
  public ContainerMetaKey getKey()
  {
    if (key == null)
    {
      key = new ContainerMetaKey();
    }
    return key;
  }

  @Override
  public ContainerMetaValue getValue()
  {
    if (value == null)
    {
      value = new ContainerMetaValue();
    }
    return value;
  }
}
