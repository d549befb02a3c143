/*
 * Groups an operator's name, id, container id and committed window id.
 */
package com.dalvino.metrics.reader;

public class OperatorStateTracker
{
  private String operatorName;
  private int operatorId;
  private String containerId;
  private long committedWindowId;
}
