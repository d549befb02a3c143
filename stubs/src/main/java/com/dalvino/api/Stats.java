package com.dalvino.api;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): plain fields that a
 * container heartbeat carries for one operator window.
 */
public interface Stats
{
  class CheckpointStats
  {
    public long checkpointStartTime;
    public long checkpointTime;
  }

  class OperatorStats
  {
    public long windowId;
    public long cpuTimeUsed;
    public CheckpointStats checkpointStats;
    public List<PortStats> inputPorts;
    public List<PortStats> outputPorts;
    public Map<String, Object> metrics;

    public static class PortStats
    {
      public String id;
      public int tupleCount;
      public long endWindowTimestamp;
      public long bufferServerBytes;
      public int queueSize;
    }
  }
}
