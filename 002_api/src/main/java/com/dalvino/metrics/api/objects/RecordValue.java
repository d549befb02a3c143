/*
 * Marker for Writable record values that adds no methods.
 */
package com.dalvino.metrics.api.objects;

import org.apache.hadoop.io.Writable;

public interface RecordValue extends Writable
{
}
