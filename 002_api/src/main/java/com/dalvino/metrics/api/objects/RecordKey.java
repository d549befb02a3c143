/*
 * Writable key that reports which record type it belongs to.
 */
package com.dalvino.metrics.api.objects;

import org.apache.hadoop.io.Writable;

public interface RecordKey extends Writable
{
  RecordType getRecordType();
}
