/*
 * A fixed-size index entry that locates a record by timestamp, part number and offset. Through
 * Hadoop's Writable it is serialized as those three fields followed by an end-of-record int.
 */
package com.dalvino.metrics.api.objects.records;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.apache.hadoop.io.Writable;

public class IndexRecord implements Writable, Serializable
{
  public long timestamp;
  public int partNumber;
  public long offset;

  public static int EOR_MARKER = -1;

  public IndexRecord()
  {
  }

  public IndexRecord(long ts, int partNumber, long offset)
  {
    this.timestamp = ts;
    this.partNumber = partNumber;
    this.offset = offset;
  }

  /**
   * Matches the bytes that write emits: 8 + 4 + 8 + 4 = 24, where the final int is the EOR marker.
   */
  public static int size()
  {
    return (Long.SIZE + Integer.SIZE + Long.SIZE + Integer.SIZE) / Byte.SIZE;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeLong(timestamp);
    out.writeInt(partNumber);
    out.writeLong(offset);
    out.writeInt(EOR_MARKER);
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    // The read order mirrors write exactly; changing one side without the other shifts every later
    // field in the stream.
    timestamp = in.readLong();
    partNumber = in.readInt();
    offset = in.readLong();
    //Read EOR marker. Ignore for now
    in.readInt();
  }

  @Override
  public String toString()
  {
    return "IndexRecord{" +
        "timestamp=" + timestamp +
        ", partNumber=" + partNumber +
        ", offset=" + offset +
        '}';
  }
}
