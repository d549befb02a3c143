/*
 * Keeps the values a plug-in reads in public fields and maps that callers fill directly, with
 * getValue reading the attributes map, not the plan's own store. Only a HEARTBEAT registration is
 * kept, a later one replacing the earlier, and deliverHeartbeat passes each heartbeat to it.
 */
package com.dalvino.stram.plugin;

import com.dalvino.api.Attribute;
import com.dalvino.common.util.Pair;
import com.dalvino.stram.api.StreamingContainerUmbilicalProtocol.ContainerHeartbeat;
import com.dalvino.stram.plan.logical.LogicalPlan;
import com.dalvino.stram.plan.physical.OperatorStatus;
import com.dalvino.stram.webapp.LogicalOperatorInfo;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.apex.engine.api.DAGExecutionPluginContext;
import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the context that the streaming engine (not rebuilt here) hands to a plug-in: plain
 * values that the engine's part fills, and the heartbeat handler that the plug-in registers.
 */
public class StandInPluginContext implements DAGExecutionPluginContext
{
  public final Configuration launchConfig;
  public final Map<Attribute<?>, Object> attributes = new ConcurrentHashMap<>();
  public String applicationPath;
  public final LogicalPlan dag = new LogicalPlan();
  public final Map<Integer, String> operatorNames = new ConcurrentHashMap<>();
  public final Map<Integer, OperatorStatus> operatorStatus = new ConcurrentHashMap<>();
  public final List<LogicalOperatorInfo> logicalOperators = new CopyOnWriteArrayList<>();
  public final Map<String, Queue<Pair<Long, Map<String, Object>>>> windowMetrics = new ConcurrentHashMap<>();
  private Handler<ContainerHeartbeat> heartbeatHandler;

  public StandInPluginContext(Configuration launchConfig)
  {
    this.launchConfig = launchConfig;
  }

  /**
   * Hands a container heartbeat to the handler that the plug-in registered.
   */
  public void deliverHeartbeat(ContainerHeartbeat heartbeat)
  {
    heartbeatHandler.handle(heartbeat);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> void register(RegistrationType<T> type, Handler<T> handler)
  {
    if (type == HEARTBEAT) {
      heartbeatHandler = (Handler<ContainerHeartbeat>)handler;
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getValue(Attribute<T> key)
  {
    return (T)attributes.get(key);
  }

  @Override
  public Configuration getLaunchConfig()
  {
    return launchConfig;
  }

  @Override
  public ApplicationContext getApplicationContext()
  {
    return () -> applicationPath;
  }

  @Override
  public List<LogicalOperatorInfo> getLogicalOperatorInfoList()
  {
    return logicalOperators;
  }

  @Override
  public Queue<Pair<Long, Map<String, Object>>> getWindowMetrics(String operatorName)
  {
    return windowMetrics.get(operatorName);
  }

  @Override
  public LogicalPlan getDAG()
  {
    return dag;
  }

  @Override
  public String getOperatorName(int id)
  {
    return operatorNames.get(id);
  }

  @Override
  public Object getPhysicalOperatorStats(int id)
  {
    return operatorStatus.get(id);
  }
}
