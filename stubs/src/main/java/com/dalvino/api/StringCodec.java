package com.dalvino.api;

import java.io.Serializable;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): only the members this
 * project's files use.
 */
public interface StringCodec<T>
{
  class Object2String<T> implements StringCodec<T>, Serializable
  {
    public static <T> Object2String<T> getInstance()
    {
      return new Object2String<T>();
    }
  }
}
