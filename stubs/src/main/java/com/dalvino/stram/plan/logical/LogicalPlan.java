package com.dalvino.stram.plan.logical;

import com.dalvino.api.Attribute;
import com.dalvino.api.StringCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): only the DAG's
 * attribute values.
 */
public class LogicalPlan
{
  public static final Attribute<Integer> THROUGHPUT_CALCULATION_INTERVAL = new Attribute<Integer>(StringCodec.Object2String.<Integer>getInstance());
  public static final Attribute<Integer> THROUGHPUT_CALCULATION_MAX_SAMPLES = new Attribute<Integer>(StringCodec.Object2String.<Integer>getInstance());

  private final Map<Attribute<?>, Object> attributes = new HashMap<>();

  @SuppressWarnings("unchecked")
  public <T> T getValue(Attribute<T> key)
  {
    return (T)attributes.get(key);
  }

  public <T> void setAttribute(Attribute<T> key, T value)
  {
    attributes.put(key, value);
  }
}
