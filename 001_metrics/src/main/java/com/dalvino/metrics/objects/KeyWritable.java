package com.dalvino.metrics.objects;

import java.io.DataInput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Interface for Key classes
 */
public interface KeyWritable extends Writable
{
  RecordType getRecordType();

  /**
   * Similar to the {@link org.apache.hadoop.io.Writable}'s method,
   * We pass the expected bytes to read in every reader call
   */
  void readFields(DataInput in, int expectedBytes) throws IOException;

}
