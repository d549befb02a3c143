/*
 * Pairs a bucket granularity with the bucket's start timestamp; BucketType gives each granularity
 * an int code and an array ordered finest to coarsest.
 */
package com.dalvino.metrics.api.objects;

import java.io.Serializable;

public class TimeBucket implements Serializable
{
  public BucketType bucketType;
  public long timestamp; //should follow windows/timestamps

  public TimeBucket(BucketType bucketType, long startTimestamp)
  {
    this.bucketType = bucketType;
    this.timestamp = startTimestamp;
  }

  @Override
  public String toString()
  {
    return "TimeBucket{" +
        "bucketType=" + bucketType +
        ", timestamp=" + timestamp +
        '}';
  }

  public static enum BucketType
  {
    MINUTE(0), HOUR(1), DAY(2);

    private final int value;

    /**
     * Index order runs minute, hour, day, from finest to coarsest.
     */
    public static final BucketType[] bucketsInOrder = new BucketType[] { BucketType.MINUTE, BucketType.HOUR, BucketType.DAY };

    BucketType(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }

    /**
     * Maps a code back to its constant, e.g. 1 gives HOUR; codes outside 0-2 give null.
     */
    public static BucketType getRecordType(int value)
    {
      for (BucketType t : BucketType.values()) {
        if (t.getValue() == value) {
          return t;
        }
      }
      return null;
    }

    /**
     * Prints only the code, e.g. BucketType{value=1} for HOUR, not the name.
     */
    @Override
    public String toString()
    {
      return "BucketType{" +
          "value=" + value +
          '}';
    }
  }


}
