package com.dalvino.stram.webapp;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): one logical operator's
 * figures, as plain fields.
 */
public class LogicalOperatorInfo
{
  public String name;
  public long currentWindowId;
  public long totalTuplesProcessed;
  public long totalTuplesEmitted;
  public long tuplesProcessedPSMA;
  public long tuplesEmittedPSMA;
  public long checkpointTimeMA;
  public long latencyMA;
  public double cpuPercentageMA;
}
