/*
 * Numeric codes stored for each kind of record. RecordMeta writes getValue() and maps it back with
 * getRecordType, so the existing codes must stay fixed.
 */
package com.dalvino.metrics.api.objects;

public enum RecordType
{
  STRAM_EVENT(1),
  PHYSICAL_OPSTATS(2), LOGICAL_OPSTATS(3), PHYSICAL_CONTAINER_STATS(4), PHYSICAL_AUTOMETRICS(5), LOGICAL_AUTOMETRICS(6), APP_STATS(7), CONTAINER_META(8), APP_METRICS(9),
  HISTORICAL_OPSTATS_MIN(10), HISTORICAL_OPSTATS_HOUR(11), HISTORICAL_OPSTATS_DAY(12),
  HISTORICAL_AUTOMETRICS_MIN(13), HISTORICAL_AUTOMETRICS_HOUR(14), HISTORICAL_AUTOMETRICS_DAY(15),
  HISTORICAL_APP_STATS_MIN(16), HISTORICAL_APP_STATS_HOUR(17), HISTORICAL_APP_STATS_DAY(18),
  HISTORICAL_APP_METRICS_MIN(19), HISTORICAL_APP_METRICS_HOUR(20), HISTORICAL_APP_METRICS_DAY(21);

  private final int value;

  RecordType(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  /**
   * Linear scan over all constants: for example, 11 returns HISTORICAL_OPSTATS_HOUR, while 0 or 22
   * return null.
   */
  public static RecordType getRecordType(int value)
  {
    for (RecordType r : RecordType.values()) {
      if (r.getValue() == value) {
        return r;
      }
    }
    return null;
  }
}
