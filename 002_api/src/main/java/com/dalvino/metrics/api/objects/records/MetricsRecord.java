/*
 * Frames one metric record as meta, then key and value data, then an 8-byte end-of-record word,
 * and picks the data class for a record from its RecordType. Writing serializes key and value
 * first, so their lengths can go into the meta before anything is emitted. Reading from a stream
 * starts with getMetricsRecordInstance, which consumes and validates the meta and returns a record
 * with a fresh data object of the matching class. Records sort by meta timestamp.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordMeta;
import com.dalvino.metrics.api.objects.RecordType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Represents a minimal metric Record
 */
public class MetricsRecord implements Writable, Comparable
{

  public static final String OPERATOR_NAME_SUBSTITUTE_FOR_APP = "";

  /**
   * Only the low 32 bits are set, so the marker fills the lower half of the EOR word and the
   * record length fills the upper half.
   */
  public static long EOR_MARKER = 0xffffffffL;

  /**
   * Static, so the values set by initVersions are shared by every MetricsRecord in the JVM.
   */
  protected static int majorVersion;
  protected static int minorVersion;

  public RecordMeta recordMeta;

  public RecordData recordData;

  public MetricsRecord(RecordMeta recordMeta, RecordData record)
  {
    this.recordMeta = recordMeta;
    this.recordData = record;
  }

  public static void initVersions(int majorVersion, int minorVersion)
  {
    MetricsRecord.majorVersion = majorVersion;
    MetricsRecord.minorVersion = minorVersion;
  }

  /**
   * Creates a record with the data class matching the record type of the given meta
   */
  public static MetricsRecord getRecordInstance(RecordMeta recordMeta)
  {
    // All twelve historical types share HistoricalAggregateRecordData, whose key later derives the
    // exact type; any type without a case throws IllegalArgumentException.
    switch (recordMeta.getRecordType()) {
      case PHYSICAL_OPSTATS:
        return new MetricsRecord(recordMeta, new PhysicalOperatorStatsRecordData());
      case PHYSICAL_CONTAINER_STATS:
        return new MetricsRecord(recordMeta, new ContainerMetricRecordData());
      case LOGICAL_OPSTATS:
        return new MetricsRecord(recordMeta, new LogicalOperatorStatsRecordData());
      case PHYSICAL_AUTOMETRICS:
        return new MetricsRecord(recordMeta, new PhysicalAutoMetricRecordData());
      case LOGICAL_AUTOMETRICS:
        return new MetricsRecord(recordMeta, new LogicalAutoMetricRecordData());
      case APP_STATS:
        return new MetricsRecord(recordMeta, new AppStatsRecordData());
      case APP_METRICS:
        return new MetricsRecord(recordMeta, new ApplicationMetricRecordData());
      case CONTAINER_META:
        return new MetricsRecord(recordMeta, new ContainerMetaRecordData());
      case HISTORICAL_AUTOMETRICS_MIN:
      case HISTORICAL_AUTOMETRICS_HOUR:
      case HISTORICAL_AUTOMETRICS_DAY:
      case HISTORICAL_OPSTATS_MIN:
      case HISTORICAL_OPSTATS_HOUR:
      case HISTORICAL_OPSTATS_DAY:
      case HISTORICAL_APP_STATS_MIN:
      case HISTORICAL_APP_STATS_HOUR:
      case HISTORICAL_APP_STATS_DAY:
      case HISTORICAL_APP_METRICS_MIN:
      case HISTORICAL_APP_METRICS_HOUR:
      case HISTORICAL_APP_METRICS_DAY:
        return new MetricsRecord(recordMeta, new HistoricalAggregateRecordData());
      default:
        throw new IllegalArgumentException("Unknown record type " + recordMeta.getRecordType());
    }
  }

  public static MetricsRecord getNewMetricsRecordInstance(RecordType recordType)
  {
    RecordMeta recordMeta = new RecordMeta();
    recordMeta.setRecordType(recordType);
    return getRecordInstance(recordMeta);
  }

  public static MetricsRecord getMetricsRecordInstance(DataInput in) throws IOException
  {
    RecordMeta recordMeta = new RecordMeta();
    // Only the meta is consumed here; the key, value and EOR bytes stay in the stream for the
    // caller to read next.
    recordMeta.readFields(in);
    recordMeta.validate();
    return getRecordInstance(recordMeta);
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    RecordMeta recordMeta = getRecordMeta();
    RecordData recordData = getRecordData();

    //Key and value are serialized first so the meta can carry their lengths

    recordData.serializeKeyVal();
    // The record length counts meta, key and value bytes but not the 8-byte EOR word, so a 12-byte
    // key and a 40-byte value give the meta length plus 52.
    recordMeta.setKeyLength(recordData.keyLength);
    recordMeta.setValueLength(recordData.valueLength);
    recordMeta.setRecordLength(RecordMeta.getRecordMetaLength() + recordData.keyLength + recordData.valueLength);
    recordMeta.write(out);
    recordData.write(out);
    writeEORData(out);
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    getRecordMeta().readFields(in);
    // Reads into the existing data object, so its class must already match the type just read into
    // the meta.
    recordData.readFields(in);
    readEORData(in);
  }

  public void writeEORData(DataOutput out) throws IOException
  {
    long recordLength = getRecordMeta().getRecordLength();
    // A record length of 100 gives 0x00000064FFFFFFFF; the length must fit in 32 bits, or its high
    // bits are shifted out.
    long EOR = recordLength << 32 | EOR_MARKER;

    //Write the EOR for the finish of the record
    out.writeLong(EOR);
  }

  public static long readEORData(DataInput in) throws IOException
  {
    long EOR = in.readLong();
    //Verify the EOR marker
    if ((EOR & EOR_MARKER) != EOR_MARKER) {
      throw new RuntimeException("Failed to validate EOR marker.");
    }

    long recordLength = EOR >> 32;
    return recordLength;
  }

  public static int getEORLength()
  {
    return Long.SIZE / 8;
  }

  @Override
  public int compareTo(Object o)
  {
    RecordMeta current = getRecordMeta();
    RecordMeta other = ((MetricsRecord)o).getRecordMeta();
    // Orders by meta timestamp only; the cast throws ClassCastException for any object that is not
    // a MetricsRecord.
    return Long.compare(current.getTimestamp(), other.getTimestamp());
  }

  public RecordMeta getRecordMeta()
  {
    return recordMeta;
  }

  public RecordData getRecordData()
  {
    return recordData;
  }

  @Override
  public String toString()
  {
    return "MetricsRecord{" +
        "recordMeta=" + recordMeta +
        ", recordData=" + recordData +
        '}';
  }
}
