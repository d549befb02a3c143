/*
 * Gives callers record-by-record access to a metrics store, chosen by record type. Each record
 * type is mapped through Store.recordTypeToStoreType to a store file type. One Store.Reader is
 * created lazily for each file type and then cached, so record types that share a file type also
 * share one stream position. Reads run either on the calling thread or on a single background
 * thread, and both lock the same reader. The stepwise API must be called in order:
 * readNextRecordMeta, then readCurrentRecordKey, then readCurrentRecordValue.
 */
package com.dalvino.metrics.reader;

import com.dalvino.metrics.objects.KeyWritable;
import com.dalvino.metrics.objects.RecordMeta;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.ValueWritable;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.store.Store;
import com.dalvino.metrics.store.StoreFileType;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>MetricsReader class.</p>
 *
 */
public class MetricsReader implements Closeable
{
  public static final Logger LOG = LoggerFactory.getLogger(MetricsReader.class);
  private Configuration conf = null;
  private Store store = null;
  private ExecutorService service;
  /**
   * Only getReader adds to this map, and close closes every reader it holds.
   */
  Map<StoreFileType, Store.Reader> readerMap = new HashMap<StoreFileType, Store.Reader>();
  /**
   * Set by readNextRecordMeta and cleared by readCurrentRecordValue, so the key and value reads go
   * to the reader whose meta was read last.
   */
  private RecordType activeRecordType = null;

  public MetricsReader(Store store, Configuration conf)
  {
    this.conf = conf;
    this.store = store;
    // One worker thread, so asynchronous reads run one at a time in the order they were submitted.
    service = Executors.newSingleThreadExecutor();
  }

  /**
   * With HDFSStore, creating a reader runs its init, which positions the reader at the latest
   * record. A reader that is already cached is left where it is.
   */
  public void seekToLatest(RecordType recordType) throws IOException
  {
    getReader(recordType);
  }

  public MetricsRecord readNextRecordSync(RecordType recordType) throws IOException
  {
    MetricsRecord record = null;
    Store.Reader reader = getReader(recordType);
    // The lock keeps this read from interleaving with an asynchronous read queued on the same
    // reader.
    synchronized (reader) {
      record = reader.getNextFullRecord();
    }
    return record;
  }

  public RecordMeta readNextRecordMeta(RecordType recordType) throws IOException
  {
    Store.Reader reader = getReader(recordType);
    activeRecordType = recordType;
    synchronized (reader) {
      return reader.readNextRecordMeta();
    }
  }

  public KeyWritable readCurrentRecordKey() throws IOException
  {
    Store.Reader reader = getReader(activeRecordType);
    synchronized (reader) {
      return reader.readCurrentRecordKey();
    }
  }

  public ValueWritable readCurrentRecordValue() throws IOException
  {
    Store.Reader reader = getReader(activeRecordType);
    activeRecordType = null;
    synchronized (reader) {
      return reader.readCurrentRecordValue();
    }
  }

  public Future<MetricsRecord> readNextRecordASync(RecordType recordType) throws IOException
  {
    final Store.Reader reader = getReader(recordType);
    // The read runs on the executor thread but uses the same cached reader as the synchronous
    // calls, so the two take the reader in turn.
    Future<MetricsRecord> recordFuture = service.submit(new Callable<MetricsRecord>()
    {
      @Override
      public MetricsRecord call() throws Exception
      {
        synchronized (reader) {
          return reader.getNextFullRecord();
        }
      }
    });
    return recordFuture;
  }

  public Iterator<MetricsRecord> iterator(final RecordType recordType)
  {
    return new Iterator<MetricsRecord>()
    {
      MetricsRecord record = null;
      boolean checked = false;

      // hasNext() holds the record it read until next() takes it; after a false hasNext() the next
      // call looks again. next() reads itself only when no record is held.
      @Override
      public boolean hasNext()
      {
        if (!checked) {
          try {
            record = readNextRecordSync(recordType);
          }
          catch (IOException e) {
            throw new RuntimeException(e);
          }
          checked = record != null;
        }
        return record != null;
      }

      @Override
      public MetricsRecord next()
      {
        if (!checked) {
          try {
            record = readNextRecordSync(recordType);
          }
          catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        checked = false;
        return record;
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException("Not supported yet");
      }

    };
  }

  /**
   * CONTAINER_META and PHYSICAL_OPERATOR_METRIC both map to PHYSICAL_SYSTEM, so they get the same
   * reader instance.
   */
  private Store.Reader getReader(RecordType recordType) throws IOException
  {
    StoreFileType storeType = Store.recordTypeToStoreType.get(recordType);
    Store.Reader reader = readerMap.get(storeType);
    if (reader == null) {
      reader = store.createReader(storeType, conf);
      readerMap.put(storeType, reader);
    }
    return reader;
  }

  @Override
  public void close() throws IOException
  {
    // shutdown refuses new tasks but does not wait for queued reads before the readers below are
    // closed.
    service.shutdown();
    for (Store.Reader reader : readerMap.values()) {
      reader.close();
    }
  }

}
