/*
 * Fixed-size header that precedes each stored record: a record type number, a timestamp, and the
 * byte lengths of the key and value that follow. write and readFields use the same field order,
 * giving the 20 bytes that getRecordMetaLength reports. validate rejects headers whose fields are
 * still null or zero.
 */
package com.dalvino.metrics.objects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The serialized structure is
 * RecordType RecordTimestamp KeyLength ValueLength
 */
public class RecordMeta implements Writable
{
  Logger LOG = LoggerFactory.getLogger(RecordMeta.class);

  private RecordType recordType = null;
  private long timestamp = 0;
  private int keyLength = 0;
  private int valueLength = 0;

  public static int getRecordMetaLength()
  {
    //serialized form of the meta object
    //4 + 8 + 4 + 4 = 20;
    return 20;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    // recordType must be set before writing. Its getValue number, not the enum ordinal, is what
    // gets stored.
    out.writeInt(recordType.getValue());
    out.writeLong(timestamp);
    out.writeInt(keyLength);
    out.writeInt(valueLength);
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    // Taking all 20 bytes up front means a truncated stream fails with an exception before any
    // field of this object is changed.
    DataInput dis = Utils.readFully(in, getRecordMetaLength()); //read fully
    int recordTypeInt = dis.readInt();
    // A number with no matching RecordType leaves recordType null, which validate later reports.
    recordType = RecordType.getRecordType(recordTypeInt);
    timestamp = dis.readLong();
    keyLength = dis.readInt();
    valueLength = dis.readInt();
  }

  public RecordType getRecordType()
  {
    return recordType;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public int getKeyLength()
  {
    return keyLength;
  }

  public int getValueLength()
  {
    return valueLength;
  }

  public void setRecordType(RecordType recordType)
  {
    this.recordType = recordType;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public void setKeyLength(int keyLength)
  {
    this.keyLength = keyLength;
  }

  public void setValueLength(int valueLength)
  {
    this.valueLength = valueLength;
  }

  @Override
  public String toString()
  {
    return "RecordMeta{" +
            "recordType=" + recordType +
            ", recordTypeNumber=" + (recordType == null ? null : recordType.getValue()) +
            ", timestamp=" + timestamp +
            ", keyLength=" + keyLength +
            ", valueLength=" + valueLength +
            '}';
  }

  /**
   * Treats zero in any field as a sign the header was not fully read. For example, a header with
   * type 6, a nonzero timestamp and keyLength 0 fails at the key length check.
   */
  public void validate() {
    if (getRecordType() == null)
    {
      throw new InvalidRecordException("RecordMeta was not completely read - RecordType is null");
    }
    if (getRecordType().getValue() == 0)
    {
      throw new InvalidRecordException("RecordMeta was not completely read - Received invalid recordType value : " +
              getRecordType().getValue());
    }
    if (getTimestamp() == 0)
    {
      throw new InvalidRecordException("RecordMeta was not completely read - Timestamp is 0");
    }
    if (getKeyLength() == 0)
    {
      throw new InvalidRecordException("RecordMeta was not completely read - KeyLength is 0");
    }
    if (getValueLength() == 0)
    {
      throw new InvalidRecordException("RecordMeta was not completely read - ValueLength is 0");
    }
  }
}
