/*
 * Routes metrics records to one store writer per store file type, each created on first use from
 * the store and stamped with the current time before writing. Async writes go to a single-thread
 * executor per type, so queued writes for one type run in submission order. Synchronous writes run
 * on the caller's thread. Both paths lock on the writer object, so one writer never handles two
 * records at once. close drains the executors before closing the writers.
 */
package com.dalvino.metrics.writer;

import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.store.Store;
import com.dalvino.metrics.store.StoreFileType;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsWriter implements Closeable {

  private final Configuration conf;
  Logger logger = LoggerFactory.getLogger(MetricsWriter.class);
  private final Store store;

  /**
   * Both maps are keyed by store file type and filled lazily by getWriter and getExecutor.
   */
  Map<StoreFileType, Store.Writer> writerMap = new HashMap<StoreFileType, Store.Writer>();
  Map<StoreFileType, ExecutorService> parallelExecution = new HashMap<StoreFileType, ExecutorService>();

  public MetricsWriter(Store store, Configuration conf) throws IOException {
    this.conf = conf;
    this.store = store;
  }

  public Future<Boolean> writeRecordAsync(final MetricsRecord record) throws IOException {
    StoreFileType storeType = Store.recordTypeToStoreType.get(record.getRecordMeta().getRecordType());
    logger.debug("Logging metrics for : " + storeType.name());
    final Store.Writer writer = getWriter(storeType);

    // The timestamp is taken at submission on the caller's thread, not when the executor later
    // runs the write.
    record.getRecordMeta().setTimestamp(System.currentTimeMillis());

    Future<Boolean> writeFuture = getExecutor(storeType).submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        try {
          synchronized (writer) {
            writer.writeRecord(record);
          }
          return true;
        } catch (IOException e) {
          logger.error("Failed to write record for TS: " + record);
          return false;
        }
      }
    });

    return writeFuture;
  }

  private ExecutorService getExecutor(StoreFileType storeType) {
    ExecutorService service = parallelExecution.get(storeType);
    // Normally getWriter has already registered an executor for the type; this creates one only if
    // none exists.
    if (service == null) {
      service = Executors.newSingleThreadExecutor();
      parallelExecution.put(storeType, service);
    }
    return service;
  }

  public void writeRecord(MetricsRecord record) throws IOException {
    StoreFileType storeType = Store.recordTypeToStoreType.get(record.getRecordMeta().getRecordType());
    Store.Writer writer = getWriter(storeType);
    record.getRecordMeta().setTimestamp(System.currentTimeMillis());
    // This runs on the caller's thread, outside the type's executor, so it is not ordered against
    // queued async writes; it takes the writer in turn with them.
    synchronized (writer) {
      writer.writeRecord(record);
    }
  }

  private Store.Writer getWriter(StoreFileType storeType) throws IOException {
    Store.Writer writer = writerMap.get(storeType);
    if (writer == null) {
      logger.debug("Creating new writer & executor for type: " + storeType.name());
      writer = store.createWriter(storeType, conf);
      writerMap.put(storeType, writer);
      // The executor is registered together with the writer, so each type with a writer has its
      // own single-thread queue.
      parallelExecution.put(storeType, Executors.newSingleThreadExecutor());
    }
    return writer;
  }

  @Override
  public void close() throws IOException {
    // Queued async writes still run: each writer is closed only after the executors have finished.
    // An interrupted wait keeps the interrupt status, and the writers are still closed.
    for (ExecutorService service : parallelExecution.values()) {
      service.shutdown();
    }
    try {
      for (ExecutorService service : parallelExecution.values()) {
        // A Long.MAX_VALUE timeout makes this wait, in practice, until every queued write has
        // finished.
        service.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    for (Store.Writer writer : writerMap.values()) {
      writer.close();
    }
  }

}
