package com.dalvino.api;

import java.io.Serializable;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): an attribute key that
 * holds its codec. Names are the engine's business; subclasses may give one, and a hash code.
 */
public class Attribute<T> implements Serializable
{
  public final StringCodec<T> codec;

  public Attribute(StringCodec<T> codec)
  {
    this.codec = codec;
  }

  public String getName()
  {
    return null;
  }

  public String getSimpleName()
  {
    return null;
  }
}
