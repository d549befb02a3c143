/*
 * Hadoop Writable for record values that also accepts the number of bytes expected to be read.
 */
package com.dalvino.metrics.objects;

import java.io.DataInput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Interface for Value classes
 */
public interface ValueWritable extends Writable
{
  void readFields(DataInput in, int expectedBytes) throws IOException;
}
