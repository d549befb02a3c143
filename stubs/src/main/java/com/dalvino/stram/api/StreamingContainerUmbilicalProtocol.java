/*
 * Carries one container heartbeat as public fields, holding a list of operator heartbeats, each
 * with per-window stats.
 */
package com.dalvino.stram.api;

import com.dalvino.api.Stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): the heartbeat that a
 * container sends, as plain fields.
 */
public interface StreamingContainerUmbilicalProtocol
{
  class ContainerStats
  {
    public List<OperatorHeartbeat> operators = new ArrayList<>();
  }

  class ContainerHeartbeat
  {
    public String containerId;
    public ContainerStats stats = new ContainerStats();
    public String bufferServerHost;
    public int bufferServerPort;
    public String jvmName;
    public long gcCollectionCount;
    public long gcCollectionTime;
    public long sentTms;
    public int memoryMBFree;

    public String getContainerId()
    {
      return containerId;
    }
  }

  class OperatorHeartbeat
  {
    public enum DeployState
    {
      ACTIVE, IDLE, FAILED
    }

    public int nodeId;
    public List<Stats.OperatorStats> windowStats = new ArrayList<>();
    public long generatedTms;
    public long intervalMs;
    public DeployState state;

    public DeployState getState()
    {
      return state;
    }
  }
}
