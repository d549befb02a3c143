/*
 * Fixed-size header for a stored record, holding the record type, timestamp, key length and value
 * length, written in that order as int, long, int, int. readFields first pulls exactly
 * getRecordMetaLength() bytes into a buffer and then decodes from that buffer, so a short input
 * fails at the bulk read. validate rejects a header whose decoded fields are still null or zero.
 * recordLength is kept in memory only and is not part of the serialized form.
 */
package com.dalvino.metrics.api.objects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class RecordMeta implements Writable
{
  private RecordType recordType = null;
  private long timestamp = 0;
  private int keyLength = 0;
  private int valueLength = 0;
  private long recordLength;

  //int(4bytes) enum(int) of 4bytes, longs = 8 bytes
  public static int getRecordMetaLength()
  {
    // 4 + 8 + 4 + 4 = 20 bytes: the type code int, the timestamp long and the two length ints, in
    // write's order.
    return 4 + 8 + 4 + 4;
  }

//FIXME probably can do away with these constants and have writable readFully so that we are decoupled from the schema
  @Override
  public void write(DataOutput out) throws IOException
  {
    // recordType must be set before write, because its code is read here.
    out.writeInt(recordType.getValue());
    out.writeLong(timestamp);
    out.writeInt(keyLength);
    out.writeInt(valueLength);
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    DataInput dis = Utils.readFully(in, RecordMeta.getRecordMetaLength());

    int recordTypeInt = dis.readInt();
    // An unknown code yields null, which validate later rejects.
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

  public void validate()
  {
    if (getRecordType() == null) {
      throw new RuntimeException("RecordMeta was not completely read - RecordType is null");
    }
    if (getRecordType().getValue() == 0) {
      throw new RuntimeException("RecordMeta was not completely read - Received invalid recordType value : " + getRecordType().getValue());
    }
    // A zero timestamp or length is treated as a header that was never filled in.
    if (getTimestamp() == 0) {
      throw new RuntimeException("RecordMeta was not completely read - Timestamp is 0");
    }
    if (getKeyLength() == 0) {
      throw new RuntimeException("RecordMeta was not completely read - KeyLength is 0");
    }
    if (getValueLength() == 0) {
      throw new RuntimeException("RecordMeta was not completely read - ValueLength is 0");
    }
  }

  public long getRecordLength()
  {
    return recordLength;
  }

  public void setRecordLength(long recordLength)
  {
    this.recordLength = recordLength;
  }
}
