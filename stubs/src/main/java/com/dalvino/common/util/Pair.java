package com.dalvino.common.util;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): two values.
 */
public class Pair<F, S>
{
  public final F first;
  public final S second;

  public Pair(F first, S second)
  {
    this.first = first;
    this.second = second;
  }
}
