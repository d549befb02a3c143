/*
 * Carries the detailed statistics of one physical operator, keyed by operator id and container id.
 * The value serializes the operator name, window id, checkpoint timing, input and output port
 * maps, and a fixed run of long counters. write and readFields must list fields in the same order,
 * since no field tags are written. generatedTms, intervalMs and deployState are not part of the
 * wire form, so after readFields they keep their initial values.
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
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Physical operator metric record
 *
 */
public class PhysicalOperatorMetricRecord extends MetricsRecord {


  private RecordMeta recordMeta = null;
  private PhysicalOperatorMetricKey key = null;
  private PhysicalOperatorMetricValue value = null;

  public PhysicalOperatorMetricRecord(RecordMeta recordMeta) {
    this.recordMeta = recordMeta;
  }

  @Override
  public RecordMeta getRecordMeta() {
    return recordMeta;
  }

  @Override
  public PhysicalOperatorMetricKey getKey() {
    if (key == null) {
      key = new PhysicalOperatorMetricKey();
    }
    return key;
  }

  @Override
  public PhysicalOperatorMetricValue getValue() {
    if (value == null) {
      value = new PhysicalOperatorMetricValue();
    }
    return value;
  }

  /**
   * Wire form is a 4-byte int then a UTF string. A null containerId makes write throw
   * NullPointerException.
   */
  public static class PhysicalOperatorMetricKey implements KeyWritable {


    public int operatorId;
    public String containerId;

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(operatorId);
      out.writeUTF(containerId);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      operatorId = in.readInt();
      containerId = in.readUTF();
    }

    @Override
    public RecordType getRecordType() {
      return RecordType.PHYSICAL_OPERATOR_METRIC;
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException {
      readFields(Utils.readFully(in, expectedBytes));
    }
  }

  public static class PhysicalOperatorMetricValue implements ValueWritable {


    public String operatorName;
    public long generatedTms;
    public long intervalMs;
    public String deployState;
    public long windowId;
    /**
     * CheckpointMetrics is a non-static inner class, so it needs this value instance. It is
     * created eagerly so readFields can fill it in place.
     */
    public CheckpointMetrics checkpointMetrics = new CheckpointMetrics();

    /**
     * Both maps are created eagerly and readFields only adds to them. Reading into a reused
     * instance therefore merges with any entries already present.
     */
    public Map<String, PortMetrics> inputPortsStats = new HashMap<String, PortMetrics>();
    public Map<String, PortMetrics> outputPortsStats = new HashMap<String, PortMetrics>();

    public long cpuTimeUsed;
    public long totalTuplesProcessed; //throughput
    public long totalTuplesEmitted; //throughput
    public long currentWindowId;

    public long tuplesProcessedPSMA; // PMA - processed per second moving average
    public long tuplesEmittedPSMA; //EMA - emitted per second moving average
    public long checkpointTimeMA; //TMA - checkpoint time moving average
    public long cpuNanosPMSMA; //TMA - cpu usage per milli-second moving average
    public long latencyMA;

    public long throughputCalculationInterval;
    public long throughputCalculationMaxSamples;


    @Override
    public void write(DataOutput out) throws IOException {

      out.writeUTF(operatorName);
      out.writeLong(windowId);
      checkpointMetrics.write(out);

      // Each map is written as an int count followed by name and metrics pairs. The name is
      // written apart from PortMetrics.portName, which is written again inside each entry.
      out.writeInt(inputPortsStats.size());
      for (Map.Entry<String, PortMetrics> entry : inputPortsStats.entrySet()) {
        out.writeUTF(entry.getKey());
        entry.getValue().write(out);
      }

      out.writeInt(outputPortsStats.size());
      for (Map.Entry<String, PortMetrics> entry : outputPortsStats.entrySet()) {
        out.writeUTF(entry.getKey());
        entry.getValue().write(out);
      }

      out.writeLong(cpuTimeUsed);
      out.writeLong(totalTuplesProcessed);
      out.writeLong(totalTuplesEmitted);
      out.writeLong(currentWindowId);
      out.writeLong(tuplesProcessedPSMA);
      out.writeLong(tuplesEmittedPSMA);
      out.writeLong(checkpointTimeMA);
      out.writeLong(cpuNanosPMSMA);
      out.writeLong(latencyMA);
      out.writeLong(throughputCalculationInterval);
      out.writeLong(throughputCalculationMaxSamples);

    }

    @Override
    public void readFields(DataInput in) throws IOException {
      operatorName = in.readUTF();
      windowId = in.readLong();
      checkpointMetrics.readFields(in);

      // A zero or negative count runs the loop zero times and leaves the map unchanged.
      int size = in.readInt();

      for (int i = 0; i < size; i++) {
        // A fresh PortMetrics per entry keeps entries from sharing state. A repeated name replaces
        // the earlier entry.
        PortMetrics portMetrics = new PortMetrics();
        String name = in.readUTF();
        portMetrics.readFields(in);
        inputPortsStats.put(name, portMetrics);
      }

      size = in.readInt();

      for (int i = 0; i < size; i++) {
        PortMetrics portMetrics = new PortMetrics();
        String name = in.readUTF();
        portMetrics.readFields(in);
        outputPortsStats.put(name, portMetrics);
      }

      cpuTimeUsed = in.readLong();
      totalTuplesProcessed = in.readLong();
      totalTuplesEmitted = in.readLong();
      currentWindowId = in.readLong();
      tuplesProcessedPSMA = in.readLong();
      tuplesEmittedPSMA = in.readLong();
      checkpointTimeMA = in.readLong();
      cpuNanosPMSMA = in.readLong();
      latencyMA = in.readLong();
      throughputCalculationInterval = in.readLong();
      throughputCalculationMaxSamples = in.readLong();
    }

    @Override
    public void readFields(DataInput in, int expectedBytes) throws IOException {
      readFields(Utils.readFully(in, expectedBytes));
    }


    /**
     * Fixed 16-byte wire form: start time then duration, both as longs.
     */
    public class CheckpointMetrics implements ValueWritable {


      public long checkpointStartTime;
      public long checkpointTime;

      @Override
      public void write(DataOutput out) throws IOException {
        out.writeLong(checkpointStartTime);
        out.writeLong(checkpointTime);
      }

      @Override
      public void readFields(DataInput in) throws IOException {
        checkpointStartTime = in.readLong();
        checkpointTime = in.readLong();
      }

      @Override
      public void readFields(DataInput in, int expectedBytes) throws IOException {
        readFields(Utils.readFully(in, expectedBytes));
      }
    }
  }
}
