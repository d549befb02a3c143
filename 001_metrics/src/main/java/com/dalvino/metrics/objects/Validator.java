package com.dalvino.metrics.objects;

/**
 * Interface for objects that can check their own validity
 */
public interface Validator
{
  /**
   * Reports validity as a boolean rather than throwing.
   */
  boolean isValid();
}
