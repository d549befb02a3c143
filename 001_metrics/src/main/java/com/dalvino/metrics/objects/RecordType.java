/*
 * Kinds of stored records, each with a fixed number that is written into record headers in place
 * of the enum ordinal.
 */
package com.dalvino.metrics.objects;

public enum RecordType
{
  STRAM_EVENT(1),
  PHYSICAL_OPERATOR_METRIC(2),
  LOGICAL_OPERATOR_METRIC(3),
  PHYSICAL_CONTAINER_METRIC(4),
  PHYSICAL_AUTOMETRIC(5),
  LOGICAL_AUTOMETRIC(6),
  CONTAINER_META(7),
  APP_METRICS(8);

  private final int value;

  RecordType(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return this.value;
  }

  /**
   * Linear search over all constants; a number that no constant has returns null.
   */
  public static RecordType getRecordType(int value)
  {
    for (RecordType r : RecordType.values())
    {
      if (r.getValue() == value)
      {
        return r;
      }
    }
    return null;
  }
}
