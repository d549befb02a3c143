/*
 * Gives each store file type a fixed integer from 0 through 6, so a type can be converted to and
 * from a number.
 */
package com.dalvino.metrics.api.store;

public enum StoreFileType 
{
  INDEX(0),
  PHYSICAL_OPSTATS(1),
  PHYSICAL_AUTOMETRICS(2),
  LOGICAL_OPSTATS(3),
  LOGICAL_AUTOMETRICS(4),
  APP_STATS(5),
  APP_METRICS(6);

  private final int value;

  private StoreFileType(int val)
  {
    this.value = val;
  }

  public int getValue()
  {
    return value;
  }

  /**
   * Scans all constants in declaration order and returns null when none has the given value, for
   * example 7.
   */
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
