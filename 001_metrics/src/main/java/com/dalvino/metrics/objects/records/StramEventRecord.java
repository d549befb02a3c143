/*
 * Describes an event record whose key encodes one of four event types as an int. Unlike the other
 * records, the getters return the stored meta, key and value with no lazy creation. They are
 * therefore null unless they have been assigned. StramEventKey uses RecordType.STRAM_EVENT, which
 * getNewMetricsRecordInstance and getMetricsRecordInstance do not map to a class.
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

public class StramEventRecord extends MetricsRecord {

  private RecordMeta recordMeta;
  private KeyWritable key;
  private ValueWritable value;

  @Override
  public RecordMeta getRecordMeta() {
    return recordMeta;
  }

  @Override
  public KeyWritable getKey() {
    return key;
  }

  @Override
  public ValueWritable getValue() {
    return value;
  }

  /**
   * The int codes, not the ordinals, go on the wire, so existing constants must keep their
   * numbers.
   */
  public static enum StramEventType {

    CONTAINER_START(0),
    CONTAINER_STOP(1),
    OPERATOR_START(2),
    OPERATOR_STOP(3);

    private final int value;

    private StramEventType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    /**
     * Linear scan over the constants. An unknown code returns null rather than throwing.
     */
    public static StramEventType getRecordType(int value) {
      for (StramEventType s : StramEventType.values()) {
        if (s.getValue() == value) {
          return s;
        }
      }
      return null;
    }
  }

  /**
   * Wire form is a single 4-byte int holding the event code.
   */
  public static class StramEventKey implements KeyWritable {

    private StramEventType stramEventType;

    @Override
    public RecordType getRecordType() {
      return RecordType.STRAM_EVENT;
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException {
      readFields(Utils.readFully(in, expectedBytes));
    }

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(stramEventType.getValue());
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      // An unknown code leaves stramEventType null, and a later write then throws
      // NullPointerException.
      stramEventType = StramEventType.getRecordType(in.readInt());
    }
  }

}
