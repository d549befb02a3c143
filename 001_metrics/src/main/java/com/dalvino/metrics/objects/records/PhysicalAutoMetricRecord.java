/*
 * Stores per-window auto metrics for one physical operator: the key is an operator id plus a
 * window id, and the value is a JSON object written as a single UTF string. The key and value are
 * created lazily on the first getter call. Because of this, the base class write and readFields
 * always work on a non-null object.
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

/**
 *
 * The physical auto metric record
 *
 */
public class PhysicalAutoMetricRecord extends MetricsRecord {

  private RecordMeta recordMeta = null;
  private PhysicalAutoMetricKey key = null;
  private PhysicalAutoMetricValue value = null;

  public PhysicalAutoMetricRecord(RecordMeta recordMeta) {
    this.recordMeta = recordMeta;
  }

  @Override
  public RecordMeta getRecordMeta() {
    return recordMeta;
  }

  @Override
  public PhysicalAutoMetricKey getKey() {
    if (key == null) {
      key = new PhysicalAutoMetricKey();
    }
    return key;
  }

  @Override
  public PhysicalAutoMetricValue getValue() {
    if (value == null) {
      value = new PhysicalAutoMetricValue();
    }
    return value;
  }

  /**
   * Wire form is a 4-byte int followed by an 8-byte long, 12 bytes in all. readFields must keep
   * this same order.
   */
  public static class PhysicalAutoMetricKey implements KeyWritable {


    public int operatorId;
    public long windowId;

    @Override
    public void write(DataOutput out) throws IOException {

      out.writeInt(operatorId);
      out.writeLong(windowId);
    }

    @Override
    public void readFields(DataInput in) throws IOException {

      operatorId = in.readInt();
      windowId = in.readLong();
    }

    @Override
    public RecordType getRecordType() {
      return RecordType.PHYSICAL_AUTOMETRIC;
    }

    /**
     * Parses from whatever Utils.readFully returns for expectedBytes, using the same layout as the
     * one-argument form.
     */
    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException {
      readFields(Utils.readFully(in, expectedBytes));
    }
  }

  public static class PhysicalAutoMetricValue implements ValueWritable {

    public JSONObject physicalMetrics;

    @Override
    public void write(DataOutput out) throws IOException {
      // A null physicalMetrics throws NullPointerException here. writeUTF rejects any JSON text
      // whose modified-UTF-8 encoding exceeds 65535 bytes.
      out.writeUTF(physicalMetrics.toString());
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      try {
        physicalMetrics = new JSONObject(in.readUTF());
      } catch (JSONException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException {
      readFields(Utils.readFully(in, expectedBytes));
    }
  }
}
