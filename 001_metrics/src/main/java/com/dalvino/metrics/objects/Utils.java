/*
 * Copies an exact byte count off a DataInput into memory, so a record can be parsed from a buffer
 * bounded to its own bytes.
 */
package com.dalvino.metrics.objects;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Some util methods
 */
public class Utils
{
  public static DataInput readFully(DataInput in, int expectedBytes) throws IOException
  {
    byte[] b = new byte[expectedBytes];
    in.readFully(b);
    return new DataInputStream(new ByteArrayInputStream(b));
  }
}
