/*
 * Tests the HDFS store's readers against an HDFSStoreWriter writing to the same mini cluster at
 * the same time. The cases are following a store from its latest record, blocking and non-blocking
 * reads, a part cut mid-record, rollover onto new parts, the index entry and version check, and
 * QueryFetcher's search by operator. write picks the record type from the writer's folder: a
 * LOGICAL_SYSTEM writer gets logical operator records and any other writer gets logical
 * auto-metric records, one per window, with the given operator name. Most readers use readerConf
 * so that closing them leaves the writer's FileSystem open; the close test uses the shared
 * configuration to check exactly that.
 */
package com.dalvino.metrics.store.impl;

import com.dalvino.metrics.MiniHdfs;
import com.dalvino.metrics.consumer.QueryFetcher;
import com.dalvino.metrics.objects.MetaFile;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.records.IndexRecord;
import com.dalvino.metrics.objects.records.LogicalOperatorMetricRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.reader.MetricsReader;
import com.dalvino.metrics.store.Store;
import com.dalvino.metrics.store.StoreFileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HDFSStoreReaderTest extends MiniHdfs
{
  private static void write(HDFSStoreWriter writer, String operator, long... windows) throws Exception
  {
    for (long window : windows) {
      // The folder path ends with the store type's name, which selects the record type.
      writer.writeRecord(MiniHdfs.record(writer.getFolderPath().endsWith("LOGICAL_SYSTEM") ? RecordType.LOGICAL_OPERATOR_METRIC
          : RecordType.LOGICAL_AUTOMETRIC, operator, window));
    }
  }

  private static HDFSStoreWriter writer(Configuration conf, StoreFileType type) throws Exception
  {
    HDFSStoreWriter writer = new HDFSStoreWriter();
    writer.init(type, conf);
    return writer;
  }

  private static long window(MetricsRecord r)
  {
    // Only valid for logical operator records; any other type fails the cast.
    return ((LogicalOperatorMetricRecord)r).getKey().windowId;
  }

  @Test(timeout = 60000)
  public void readsWhatIsWrittenAfterItOpensUntilNoMoreComes() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/read");
    HDFSStoreWriter writer = writer(conf, StoreFileType.LOGICAL_SYSTEM);
    write(writer, "op", 1);
    MetricsReader reader = new MetricsReader(new HDFSStore(), MiniHdfs.readerConf(conf));
    // Seeking to the latest record after window 1 means reads begin at window 2.
    reader.seekToLatest(RecordType.LOGICAL_OPERATOR_METRIC);
    write(writer, "op", 2, 3, 4, 5);

    assertEquals(2, window(reader.readNextRecordSync(RecordType.LOGICAL_OPERATOR_METRIC)));
    // readNextRecordMeta advances to window 3 and returns only its header; readCurrentRecordKey
    // and readCurrentRecordValue then read that same record's key and value.
    assertEquals(RecordType.LOGICAL_OPERATOR_METRIC, reader.readNextRecordMeta(RecordType.LOGICAL_OPERATOR_METRIC).getRecordType());
    LogicalOperatorMetricRecord.LogicalOperatorMetricKey key = (LogicalOperatorMetricRecord.LogicalOperatorMetricKey)reader.readCurrentRecordKey();
    assertEquals("op", key.operatorName);
    assertEquals(3, key.windowId);
    // 10 times window 3, as MiniHdfs.record derives it.
    assertEquals(30, ((LogicalOperatorMetricRecord.LogicalOperatorMetricValue)reader.readCurrentRecordValue()).totalTuplesProcessed);
    reader.readNextRecordMeta(RecordType.LOGICAL_OPERATOR_METRIC);
    reader.readNextRecordMeta(RecordType.LOGICAL_OPERATOR_METRIC);
    // Two more headers skip past window 4 to window 5.
    assertEquals(5, ((LogicalOperatorMetricRecord.LogicalOperatorMetricKey)reader.readCurrentRecordKey()).windowId);

    Iterator<MetricsRecord> records = reader.iterator(RecordType.LOGICAL_OPERATOR_METRIC);
    // With every written record consumed, hasNext returns false instead of blocking.
    assertFalse(records.hasNext());
    write(writer, "op", 6);
    assertTrue(records.hasNext());
    // A second hasNext must not consume window 6.
    assertTrue(records.hasNext());
    assertEquals(6, window(records.next()));
    write(writer, "op", 7);
    // next without a prior hasNext still finds window 7, written after the iterator had caught up.
    assertEquals(7, window(records.next()));
    reader.close();
    writer.close();
  }

  @Test(timeout = 60000)
  public void asyncAndSyncReadsTakeTurnsAndCloseReleasesOnlyTheReadersOwn() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/turns");
    final HDFSStoreWriter writer = writer(conf, StoreFileType.LOGICAL_SYSTEM);
    write(writer, "op", 1);
    FileSystem shared = FileSystem.get(conf);
    // Threads alive before the reader exists; any started afterwards are checked once the reader
    // is closed.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    MetricsReader reader = new MetricsReader(new HDFSStore(), conf);
    reader.seekToLatest(RecordType.LOGICAL_OPERATOR_METRIC);
    // The async read is still pending when the sync read starts. The late thread writes windows 2
    // and 3 one second later, and each read must take a different one.
    Future<MetricsRecord> async = reader.readNextRecordASync(RecordType.LOGICAL_OPERATOR_METRIC);
    Thread late = new Thread(() -> {
      try {
        Thread.sleep(1000);
        write(writer, "op", 2, 3);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    late.start();
    long sync = window(reader.readNextRecordSync(RecordType.LOGICAL_OPERATOR_METRIC));
    // Which read gets which window is not fixed, so the windows are compared as a set.
    assertEquals(new HashSet<>(Arrays.asList(2L, 3L)), new HashSet<>(Arrays.asList(window(async.get()), sync)));
    late.join();

    Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
    started.removeAll(before);
    reader.close();
    for (Thread thread : started) {
      // "pool-" is the name prefix given by the default executor thread factory; any such thread
      // started by the reader must end within ten seconds of close.
      if (thread.getName().startsWith("pool-")) {
        thread.join(10000);
        assertFalse(thread.getName(), thread.isAlive());
      }
    }
    // FileSystem.get returned the cached instance that the reader also used; exists would fail if
    // close had closed it.
    assertTrue(shared.exists(new Path(writer.getFolderPath())));
    writer.close();
  }

  @Test(timeout = 60000)
  public void aRecordCutShortIsAnErrorNotTheLastRecordAgain() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/cut");
    HDFSStoreWriter writer = writer(conf, StoreFileType.LOGICAL_SYSTEM);
    write(writer, "op", 1);
    writer.close();
    // Opened after the writer closed, on a store that holds window 1.
    Store.Reader reader = new HDFSStore().createReader(StoreFileType.LOGICAL_SYSTEM, MiniHdfs.readerConf(conf));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MiniHdfs.record(RecordType.LOGICAL_OPERATOR_METRIC, "op", 2).write(new DataOutputStream(bytes));
    // The byte size of one whole serialized record (window 2); window 3 follows it in the buffer.
    int whole = bytes.size();
    MiniHdfs.record(RecordType.LOGICAL_OPERATOR_METRIC, "op", 3).write(new DataOutputStream(bytes));
    // One datanode: an append has no other to add to its pipeline.
    conf.set("dfs.client.block.write.replace-datanode-on-failure.policy", "NEVER");
    try (FileSystem fs = FileSystem.newInstance(conf);
         FSDataOutputStream out = fs.append(new Path(MiniHdfs.meta(conf, StoreFileType.LOGICAL_SYSTEM).getPartList().get(0)))) {
      // Appends window 2 in full plus only the first 25 bytes of window 3.
      out.write(bytes.toByteArray(), 0, whole + 25);
    }
    // The reader starts after window 1, so the iterator yields the appended window 2 first.
    Iterator<MetricsRecord> records = reader.iterator();
    assertTrue(records.hasNext());
    assertEquals(2, window(records.next()));
    try {
      // The 25 bytes of window 3 cannot form a record, so hasNext must throw rather than report
      // window 2 again.
      records.hasNext();
      fail("a record cut short must be reported");
    } catch (RuntimeException expected) {
      // expected
    }
    reader.close();
  }

  @Test(timeout = 60000)
  public void followsTheWriterOntoANewPart() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/rolled");
    // With a 250-byte rollover size, the test expects a second part once window 4 is written and
    // four parts after window 10.
    conf.set(HDFSStoreConf.CONF_ROLLOVER_SIZE, "250");
    HDFSStoreWriter writer = writer(conf, StoreFileType.LOGICAL_SYSTEM);
    write(writer, "op", 1);
    Store.Reader reader = new HDFSStore().createReader(StoreFileType.LOGICAL_SYSTEM, MiniHdfs.readerConf(conf));
    write(writer, "op", 2, 3);
    List<Long> windows = new ArrayList<>();
    // The reader starts after window 1 and gets windows 2 and 3 from the first part.
    windows.add(window(reader.getNextFullRecord()));
    windows.add(window(reader.getNextFullRecord()));
    write(writer, "op", 4);
    assertEquals(2, MiniHdfs.meta(conf, StoreFileType.LOGICAL_SYSTEM).getPartList().size());
    windows.add(window(reader.getNextFullRecord()));
    // With nothing new to read, getNextFullRecord returns null instead of blocking.
    assertNull(reader.getNextFullRecord());
    write(writer, "op", 5);
    windows.add(window(reader.getNextFullRecord()));
    write(writer, "op", 6, 7, 8, 9, 10);
    assertEquals(4, MiniHdfs.meta(conf, StoreFileType.LOGICAL_SYSTEM).getPartList().size());
    // The iterator crosses the remaining parts; the loop stops once nine windows are in hand,
    // before asking hasNext again.
    for (Iterator<MetricsRecord> records = reader.iterator(); windows.size() < 9 && records.hasNext(); ) {
      windows.add(window(records.next()));
    }
    assertEquals(Arrays.asList(2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L), windows);
    reader.close();
    writer.close();
  }

  @Test(timeout = 60000)
  public void readsTheIndexEntryAndRefusesANewerStoreVersion() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/indexed");
    HDFSStoreWriter writer = writer(conf, StoreFileType.LOGICAL_SYSTEM);
    write(writer, "op", 1);
    Store.Reader reader = new HDFSStore().createReader(StoreFileType.LOGICAL_SYSTEM, MiniHdfs.readerConf(conf));
    // The index record is written out so that its fields can be read back by position.
    IndexRecord index = reader.readNextIndexRecord();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    index.write(new DataOutputStream(bytes));
    DataInputStream fields = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // The first long is skipped; the int after it is expected to be 1, and the long after that the
    // length of the first part file.
    fields.readLong();
    assertEquals(1, fields.readInt());
    try (FileSystem fs = FileSystem.newInstance(conf)) {
      assertEquals(fs.getFileStatus(new Path(MiniHdfs.meta(conf, StoreFileType.LOGICAL_SYSTEM).getPartList().get(0))).getLen(), fields.readLong());
      MetaFile meta = MiniHdfs.meta(conf, StoreFileType.LOGICAL_SYSTEM);
      // Raising the stored minor version above Store.MINOR_VERSION makes the store look newer than
      // this code.
      meta.setMinorVersion(Store.MINOR_VERSION + 1);
      // Overwrites _META_ in place, keeping its part list.
      try (FSDataOutputStream out = fs.create(new Path(writer.getFolderPath() + "/_META_"), true)) {
        meta.write(out);
      }
    }
    reader.close();
    try {
      // Opening a reader on that store must fail with UnsupportedOperationException.
      new HDFSStore().createReader(StoreFileType.LOGICAL_SYSTEM, MiniHdfs.readerConf(conf));
      fail("a store of a newer version must be refused");
    } catch (UnsupportedOperationException expected) {
      // expected
    }
    writer.close();
  }

  @Test(timeout = 60000)
  public void queryFetcherFindsOneOperatorAmongOthers() throws Exception
  {
    Configuration conf = MiniHdfs.conf("/query");
    final HDFSStoreWriter writer = writer(conf, StoreFileType.LOGICAL_AUTOMETRICS);
    write(writer, "op", 1);
    QueryFetcher fetcher = new QueryFetcher(MiniHdfs.readerConf(conf));
    // Seeks to the latest record, after window 1.
    fetcher.toLastLogicalAutoMetrics();
    write(writer, "other", 2);
    write(writer, "op", 3);
    write(writer, "other", 4);
    // Windows 2 and 4 belong to "other" and are passed over, so 3 is the next "op" record.
    assertEquals(3, fetcher.getLogicalAutoMetrics("op").getLong("window"));

    Thread late = new Thread(() -> {
      try {
        Thread.sleep(1000);
        write(writer, "op", 5);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    late.start();
    // No new "op" record exists when the call is made, so it waits for window 5, written one
    // second later.
    assertEquals(5, fetcher.getLogicalAutoMetrics("op").getLong("window"));
    late.join();

    write(writer, "op", 6, 7);
    // Seeking again skips windows 6 and 7, so 8 is the next one found.
    fetcher.toLastLogicalAutoMetrics();
    write(writer, "op", 8);
    assertEquals(8, fetcher.getLogicalAutoMetrics("op").getLong("window"));
    write(writer, "other", 9, 10, 11, 12, 13, 14, 15, 16, 17, 18);
    // After ten "other" records and no "op" record, the fetcher is expected to return null instead
    // of waiting.
    assertNull(fetcher.getLogicalAutoMetrics("op"));
    fetcher.close();
    writer.close();
  }
}
