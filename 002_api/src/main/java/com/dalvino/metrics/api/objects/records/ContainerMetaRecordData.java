/*
 * Describes a container's fixed details, keyed by its container id and reported as CONTAINER_META.
 * The value holds the start time, buffer server host and port, JVM name and the ids of the
 * operators it hosts. Key and value are created on first access through their getters and cached
 * after that.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

import java.util.List;

public class ContainerMetaRecordData extends RecordData
{

  private ContainerMetaRecordKey key;
  private ContainerMetaValue value;

  public static class ContainerMetaRecordKey extends AbstractWritableAdapter implements RecordKey
  {

    public String containerId;

    @Override
    public RecordType getRecordType()
    {
      return RecordType.CONTAINER_META;
    }
  }

  public static class ContainerMetaValue extends AbstractWritableAdapter implements RecordValue
  {
    public long containerStartTime;
    public String bufferServerHost;
    public int bufferServerPort;
    public String jvmName;
    /**
     * Not initialized here, so it is null until a caller assigns a list.
     */
    public List<Integer> operatorIds;

  }

  @Override
  public ContainerMetaRecordKey getKey()
  {
    if (key == null) {
      key = new ContainerMetaRecordKey();
    }
    return key;
  }

  @Override
  public ContainerMetaValue getValue()
  {
    if (value == null) {
      value = new ContainerMetaValue();
    }

    return value;
  }


}
