/*
 * Numbers the five store file types 1 to 5. getFromValue maps a number back to its type by linear
 * search and gives null for any other number, such as 6.
 */
package com.dalvino.metrics.store;

/**
 * <p>StoreFileType class.</p>
 *
 */
public enum StoreFileType
{
  PHYSICAL_SYSTEM(1),
  PHYSICAL_AUTOMETRICS(2),
  LOGICAL_SYSTEM(3),
  LOGICAL_AUTOMETRICS(4),
  APPMETRICS(5);

  private final int value;

  StoreFileType(int val)
  {
    this.value = val;
  }

  public int getValue()
  {
    return value;
  }

  public static StoreFileType getFromValue(int val)
  {
    for (StoreFileType type : StoreFileType.values()) {
      if (type.getValue() == val) {
        return type;
      }
    }
    return null;
  }

}
