/*
 * Defines the common framing for metric records stored as Hadoop Writables: a RecordMeta header
 * carrying the key and value lengths, then the key bytes, the value bytes and an 8-byte
 * end-of-record marker. Subclasses supply the meta, key and value objects, and this class drives
 * their serialization in that order. Two static factories map a RecordType to its concrete record
 * class. One builds an empty record for writing. The other reads and validates the header from a
 * stream before choosing the class.
 */
package com.dalvino.metrics.objects.records;

import com.dalvino.metrics.objects.KeyWritable;
import com.dalvino.metrics.objects.RecordMeta;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.ValueWritable;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public abstract class MetricsRecord implements Writable {

  /**
   * Written by writeEORMarker and compared by readEORMarker, so the writer and reader of a stream
   * must see the same value.
   */
  public static long EOR_MARKER = Long.MAX_VALUE;
  /**
   * Static, so one pair of version numbers is shared by every record and is set only through
   * initVersions.
   */
  protected static int majorVersion;
  protected static int minorVersion;

  public abstract RecordMeta getRecordMeta();

  public abstract KeyWritable getKey();

  public abstract ValueWritable getValue();

  public static void initVersions(int major, int minor) {
    majorVersion = major;
    minorVersion = minor;
  }

  /**
   * Builds an empty record for writing and stamps the type into a new RecordMeta. Any type not
   * listed, such as STRAM_EVENT, reaches the default branch and throws IllegalArgumentException.
   */
  public static MetricsRecord getNewMetricsRecordInstance(RecordType recordType) {

    RecordMeta recordMeta = new RecordMeta();
    recordMeta.setRecordType(recordType);
    switch (recordType) {
      case PHYSICAL_OPERATOR_METRIC:
        return new PhysicalOperatorMetricRecord(recordMeta);
      case PHYSICAL_CONTAINER_METRIC:
        return new ContainerMetricRecord(recordMeta);
      case LOGICAL_OPERATOR_METRIC:
        return new LogicalOperatorMetricRecord(recordMeta);
      case PHYSICAL_AUTOMETRIC:
        return new PhysicalAutoMetricRecord(recordMeta);
      case LOGICAL_AUTOMETRIC:
        return new LogicalAutoMetricRecord(recordMeta);
      case CONTAINER_META:
        return new ContainerMetaRecord(recordMeta);
      default:
        throw new IllegalArgumentException("Unknown record type " + recordMeta.getRecordType());
    }
  }


  /**
   * Reads and validates only the header. The returned record holds that meta, and its key, value
   * and end marker are still unread in the stream.
   */
  public static MetricsRecord getMetricsRecordInstance(DataInput in) throws IOException {

    RecordMeta recordMeta = new RecordMeta();
    recordMeta.readFields(in);

    recordMeta.validate();

    switch (recordMeta.getRecordType()) {
      case PHYSICAL_OPERATOR_METRIC:
        return new PhysicalOperatorMetricRecord(recordMeta);
      case PHYSICAL_CONTAINER_METRIC:
        return new ContainerMetricRecord(recordMeta);
      case LOGICAL_OPERATOR_METRIC:
        return new LogicalOperatorMetricRecord(recordMeta);
      case PHYSICAL_AUTOMETRIC:
        return new PhysicalAutoMetricRecord(recordMeta);
      case LOGICAL_AUTOMETRIC:
        return new LogicalAutoMetricRecord(recordMeta);
      case CONTAINER_META:
        return new ContainerMetaRecord(recordMeta);
      default:
        throw new IllegalArgumentException("Unknown record type " + recordMeta.getRecordType());
    }
  }


  /**
   * Write record meta into dataoutput
   * write a long marker at the end of record
   *
   * @param out
   * @throws IOException
   */
  @Override
  public void write(DataOutput out) throws IOException {

    // Key and value are serialized into byte arrays first because the meta, which carries their
    // lengths, must be written before them.
    byte[] key = getBytes(getKey());
    byte[] value = getBytes(getValue());

    RecordMeta recordMeta = getRecordMeta();
    recordMeta.setKeyLength(key.length);
    recordMeta.setValueLength(value.length);

    recordMeta.write(out);
    out.write(key);
    out.write(value);
    writeEORMarker(out);
  }

  private byte[] getBytes(Writable w) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    w.write(dos);
    baos.flush();
    return baos.toByteArray();
  }

  /**
   * Read record meta from datainput, then read key and value
   * and finally the EOR marker at the end of record
   *
   * @param in
   * @throws IOException
   */
  @Override
  public void readFields(DataInput in) throws IOException {

    // Unlike getMetricsRecordInstance, this reads the meta itself. The key and value are then
    // parsed without the recorded lengths, so each readFields must consume exactly what its write
    // produced.
    getRecordMeta().readFields(in);
    getKey().readFields(in);
    getValue().readFields(in);
    readEORMarker(in);

  }

  public static void writeEORMarker(DataOutput out) throws IOException {

    out.writeLong(EOR_MARKER);
  }


  /**
   * A mismatch throws an unchecked RuntimeException rather than IOException, so callers that catch
   * only IOException will not handle it.
   */
  public static void readEORMarker(DataInput in) throws IOException {
    long l = in.readLong();
    if (l == EOR_MARKER)
      return;
    throw new RuntimeException("Failed to validate EOR marker.");
  }

  /**
   * 8 is the byte size of the long written by writeEORMarker.
   */
  public static int getEORLength() {
    return 8;
  }
}
