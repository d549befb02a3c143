/*
 * Tests HDFSStoreWriter and MetricsWriter on the shared mini cluster. The cases are rollover into
 * new parts listed in _META_, the lock that keeps a second writer off an open store, writers of
 * different types closing independently, and MetricsWriter's routing and its mixed sync and async
 * writes. Each test uses its own base directory and reads results back through MiniHdfs.
 */
package com.dalvino.metrics.store.impl;

import com.dalvino.metrics.MiniHdfs;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.records.ContainerMetricRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.store.Store;
import com.dalvino.metrics.store.StoreFileType;
import com.dalvino.metrics.writer.MetricsWriter;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class HDFSStoreWriterTest extends MiniHdfs
{
  @Test(timeout = 60000)
  public void rolloverStartsANewPartThatMetaLists() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/rollover");
    // A 100-byte rollover size; three container records are expected to fill two parts.
    conf.set(HDFSStoreConf.CONF_ROLLOVER_SIZE, "100");
    HDFSStoreWriter writer = new HDFSStoreWriter();
    writer.init(StoreFileType.PHYSICAL_SYSTEM, conf);
    for (int i = 1; i <= 3; i++) {
      writer.writeRecord(MiniHdfs.record(RecordType.PHYSICAL_CONTAINER_METRIC, "c1", i));
      // Keeps the three records' millisecond timestamps apart.
      Thread.sleep(2);
    }
    assertEquals(2, MiniHdfs.meta(conf, StoreFileType.PHYSICAL_SYSTEM).getPartList().size());
    List<MetricsRecord> records = MiniHdfs.records(conf, StoreFileType.PHYSICAL_SYSTEM);
    assertEquals(3, records.size());
    // Records come back in write order across both parts; the third carries window 3 as
    // heartbeatSentTimeMS.
    assertEquals(3, ((ContainerMetricRecord)records.get(2)).getValue().heartbeatSentTimeMS);
    writer.close();
  }

  @Test(timeout = 60000)
  public void aLockedStoreIsRefusedUnlessForcedOpenOrClosed() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/locked");
    // Left open, this writer keeps the store locked.
    new HDFSStoreWriter().init(StoreFileType.LOGICAL_SYSTEM, conf);
    try {
      new HDFSStoreWriter().init(StoreFileType.LOGICAL_SYSTEM, conf);
      fail("a second writer on a locked store must be refused");
    } catch (UnsupportedOperationException expected) {
      // expected
    }
    // Forcing a reopen lets a writer in despite the lock, and it starts a new part, giving two in
    // _META_.
    conf.set(HDFSStoreConf.CONF_STORE_FORCEREOPEN, "true");
    HDFSStoreWriter forced = new HDFSStoreWriter();
    forced.init(StoreFileType.LOGICAL_SYSTEM, conf);
    assertEquals(2, MiniHdfs.meta(conf, StoreFileType.LOGICAL_SYSTEM).getPartList().size());
    forced.close();
    conf.unset(HDFSStoreConf.CONF_STORE_FORCEREOPEN);
    // Once the forced writer has closed, a plain writer opens without the force flag and adds a
    // third part.
    new HDFSStoreWriter().init(StoreFileType.LOGICAL_SYSTEM, conf);
    assertEquals(3, MiniHdfs.meta(conf, StoreFileType.LOGICAL_SYSTEM).getPartList().size());
  }

  @Test(timeout = 60000)
  public void closingOneWriterLeavesTheOthersWriting() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/shared");
    HDFSStoreWriter logical = new HDFSStoreWriter();
    logical.init(StoreFileType.LOGICAL_SYSTEM, conf);
    HDFSStoreWriter auto = new HDFSStoreWriter();
    auto.init(StoreFileType.LOGICAL_AUTOMETRICS, conf);
    // Closed before the other writer writes anything.
    auto.close();
    logical.writeRecord(MiniHdfs.record(RecordType.LOGICAL_OPERATOR_METRIC, "op", 1));
    logical.close();
    assertEquals(1, MiniHdfs.records(conf, StoreFileType.LOGICAL_SYSTEM).size());
  }

  @Test(timeout = 60000)
  public void metricsWriterRoutesEachRecordTypeToItsStore() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/routed");
    MetricsWriter writer = new MetricsWriter(new HDFSStore(), conf);
    for (Map.Entry<RecordType, StoreFileType> route : Store.recordTypeToStoreType.entrySet()) {
      // Each store type must come back unchanged through getValue and getFromValue.
      assertEquals(route.getValue(), StoreFileType.getFromValue(route.getValue().getValue()));
      // No APP_METRICS records are written here.
      if (route.getKey() != RecordType.APP_METRICS) {
        writer.writeRecord(MiniHdfs.record(route.getKey(), "sync", 1));
        // The async write's Future yields TRUE once the record is written.
        assertEquals(Boolean.TRUE, writer.writeRecordAsync(MiniHdfs.record(route.getKey(), "async", 2)).get());
      }
    }
    for (StoreFileType type : EnumSet.of(StoreFileType.PHYSICAL_SYSTEM, StoreFileType.PHYSICAL_AUTOMETRICS,
        StoreFileType.LOGICAL_SYSTEM, StoreFileType.LOGICAL_AUTOMETRICS)) {
      List<MetricsRecord> records = MiniHdfs.records(conf, type);
      // PHYSICAL_SYSTEM takes three record types (container metric, container meta and physical
      // operator metric), each written twice, so 6; every other store takes one type, so 2.
      assertEquals(type == StoreFileType.PHYSICAL_SYSTEM ? 6 : 2, records.size());
      for (MetricsRecord r : records) {
        // Each record read back must belong to the store it was found in.
        assertEquals(type, Store.recordTypeToStoreType.get(r.getRecordMeta().getRecordType()));
      }
    }
    writer.close();
  }

  @Test(timeout = 60000)
  public void metricsWriterKeepsQueuedWritesBesideSyncOnesThroughClose() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/concurrent");
    // A small rollover size, so parts roll while async and sync writes interleave.
    conf.set(HDFSStoreConf.CONF_ROLLOVER_SIZE, "100");
    MetricsWriter writer = new MetricsWriter(new HDFSStore(), conf);
    for (int i = 1; i <= 10; i++) {
      writer.writeRecordAsync(MiniHdfs.record(RecordType.LOGICAL_OPERATOR_METRIC, "async", i));
      writer.writeRecord(MiniHdfs.record(RecordType.LOGICAL_OPERATOR_METRIC, "sync", i));
    }
    // close must write every queued async record before it returns, giving 20 in all.
    writer.close();
    assertEquals(20, MiniHdfs.records(conf, StoreFileType.LOGICAL_SYSTEM).size());
  }
}
