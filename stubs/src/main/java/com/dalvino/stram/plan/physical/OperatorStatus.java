/*
 * Holds one operator's totals and averages as plain public fields that callers set directly; the
 * moving-average classes only store a value and never compute one.
 */
package com.dalvino.stram.plan.physical;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): the engine's running
 * totals and moving averages of one physical operator, as plain values.
 */
public class OperatorStatus
{
  public static class MovingAverage
  {
    public double avg;

    public double getAvg()
    {
      return avg;
    }
  }

  public static class MovingAverageLong
  {
    public long avg;

    public long getAvg()
    {
      return avg;
    }
  }

  public static class PortStatus
  {
    public long totalTuples;
    public final MovingAverage tuplesPMSMA = new MovingAverage();
    public final MovingAverage bufferServerBytesPMSMA = new MovingAverage();
    public final MovingAverage queueSizeMA = new MovingAverage();
  }

  public final Map<String, PortStatus> inputPortStatusList = new HashMap<>();
  public final Map<String, PortStatus> outputPortStatusList = new HashMap<>();
  public final AtomicLong totalTuplesProcessed = new AtomicLong();
  public final AtomicLong totalTuplesEmitted = new AtomicLong();
  public final AtomicLong currentWindowId = new AtomicLong();
  public final MovingAverageLong checkpointTimeMA = new MovingAverageLong();
  public final MovingAverage cpuNanosPMSMA = new MovingAverage();
  public long tuplesProcessedPSMA;
  public long tuplesEmittedPSMA;
  public long latencyMA;

  public long getTuplesProcessedPSMA()
  {
    return tuplesProcessedPSMA;
  }

  public long getTuplesEmittedPSMA()
  {
    return tuplesEmittedPSMA;
  }

  public long getLatencyMA()
  {
    return latencyMA;
  }
}
