package com.dalvino.metrics.api.objects;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils
{
  private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

  /**
   * Reads exactly expectedBytes from in, or throws EOFException. It returns them as a separate
   * in-memory DataInput, so later parsing cannot run past that block.
   */
  public static DataInput readFully(DataInput in, int expectedBytes) throws IOException
  {
    byte b[] = new byte[expectedBytes];

    Arrays.fill(b, (byte) 0);
    in.readFully(b);

    return new DataInputStream(new ByteArrayInputStream(b));
  }

  public static void sleepFor(long ms)
  {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      // Interruption ends the sleep early; it is logged, and the thread's interrupt status is set
      // again for the caller to see.
      LOG.warn("InterruptedException occurred while sleeping the thread.", e);
      Thread.currentThread().interrupt();
    }
  }
}
