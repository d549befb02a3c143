/*
 * Holds the statistics of one operator port and serializes them in a fixed order: the port name as
 * a UTF string, then two ints and six longs. The encoded size is 58 bytes plus the name's byte
 * length. For example, portName "in" gives 2 + 2 + 8 + 48 = 60 bytes. readFields must keep the
 * same order as write.
 */
package com.dalvino.metrics.objects.records;

import com.dalvino.metrics.objects.Utils;
import com.dalvino.metrics.objects.ValueWritable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PortMetrics implements ValueWritable {

  public String portName;

  public int tupleCount; // tuples processed in current window
  public long totalTuples; // total tuples processed
  public long tuplesPMSMA; // tuples processed per moving average

  public long endWindowTimestamp; // timestamp when endWindow was processed

  public long bufferServerBytes;
  public long bufferServerBytesPMSMA;

  public int queueSize;
  public long queueSizeMA;

  @Override
  public void write(DataOutput out) throws IOException {
    // A null portName throws NullPointerException. Names longer than 65535 encoded bytes are
    // rejected by writeUTF.
    out.writeUTF(portName);
    out.writeInt(tupleCount);
    out.writeLong(totalTuples);
    out.writeLong(tuplesPMSMA);
    out.writeLong(endWindowTimestamp);
    out.writeLong(bufferServerBytes);
    out.writeLong(bufferServerBytesPMSMA);
    out.writeInt(queueSize);
    out.writeLong(queueSizeMA);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    portName = in.readUTF();
    // tupleCount and queueSize are 4-byte ints, while the other counters are 8-byte longs.
    // Swapping a type on one side would shift every later field.
    tupleCount = in.readInt();
    totalTuples = in.readLong();
    tuplesPMSMA = in.readLong();
    endWindowTimestamp = in.readLong();
    bufferServerBytes = in.readLong();
    bufferServerBytesPMSMA = in.readLong();
    queueSize = in.readInt();
    queueSizeMA = in.readLong();
  }

  @Override
  public void readFields(DataInput in, int expectedBytes) throws IOException {
    readFields(Utils.readFully(in, expectedBytes));
  }
}
