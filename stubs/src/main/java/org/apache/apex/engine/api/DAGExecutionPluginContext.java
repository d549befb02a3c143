package org.apache.apex.engine.api;

import com.dalvino.api.Context;
import com.dalvino.common.util.Pair;
import com.dalvino.stram.api.StreamingContainerUmbilicalProtocol;
import com.dalvino.stram.plan.logical.LogicalPlan;
import com.dalvino.stram.webapp.LogicalOperatorInfo;

import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): what the engine hands
 * to a plug-in, only the members this project's files use.
 */
public interface DAGExecutionPluginContext extends Context
{
  RegistrationType<StreamingContainerUmbilicalProtocol.ContainerHeartbeat> HEARTBEAT = new RegistrationType<>();

  final class RegistrationType<T>
  {
  }

  interface Handler<T>
  {
    void handle(T data);
  }

  interface ApplicationContext
  {
    String getApplicationPath();
  }

  <T> void register(RegistrationType<T> type, Handler<T> handler);

  Configuration getLaunchConfig();

  ApplicationContext getApplicationContext();

  List<LogicalOperatorInfo> getLogicalOperatorInfoList();

  Queue<Pair<Long, Map<String, Object>>> getWindowMetrics(String operatorName);

  LogicalPlan getDAG();

  String getOperatorName(int id);

  Object getPhysicalOperatorStats(int id);
}
