package com.dalvino.api;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): only the members this
 * project's files use.
 */
public interface Context
{
  <T> T getValue(Attribute<T> key);

  interface DAGContext extends Context
  {
    Attribute<String> APPLICATION_NAME = new Attribute<String>(StringCodec.Object2String.<String>getInstance());
    Attribute<String> APPLICATION_ID = new Attribute<String>(StringCodec.Object2String.<String>getInstance());
  }
}
