/*
 * Index entry that maps a timestamp to a part file number and a byte offset within that part. It
 * is serialized as a Hadoop Writable: a long, an int and a long, in that order.
 */
package com.dalvino.metrics.objects.records;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class IndexRecord implements Writable
{
  private long timestamp;
  private int partNumber;
  private long offset;

  /**
   * The no-argument constructor lets an empty instance be created and then filled by readFields.
   */
  public IndexRecord()
  {

  }

  public IndexRecord(long ts, int partNumber, long offset)
  {
    this.timestamp = ts;
    this.partNumber = partNumber;
    this.offset = offset;
  }

  public static int size() {
    return 160;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeLong(timestamp);
    out.writeInt(partNumber);
    out.writeLong(offset);
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    timestamp = in.readLong();
    partNumber = in.readInt();
    offset = in.readLong();
  }
}
