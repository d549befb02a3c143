package org.apache.apex.engine.api;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): a plug-in that the
 * engine sets up with its context and tears down at the end.
 */
public interface DAGExecutionPlugin
{
  void setup(DAGExecutionPluginContext context);

  void teardown();
}
