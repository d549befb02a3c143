/*
 * Reads logical auto-metric records from a Store and returns the JSON metrics for a named
 * operator. getReader creates readers lazily and caches one per StoreFileType, so calls for the
 * same record type share one reader and its read position. toLastLogicalAutoMetrics moves that
 * shared reader to the latest data, and getLogicalAutoMetrics then scans forward from wherever the
 * reader stands. close closes all cached readers and drops them.
 */
package com.dalvino.metrics.consumer;

import com.dalvino.metrics.objects.RecordMeta;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.records.LogicalAutoMetricRecord;
import com.dalvino.metrics.store.Store;
import com.dalvino.metrics.store.StoreFileType;
import com.dalvino.metrics.store.impl.HDFSStore;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch the query-able data from the store
 * through the Store.Reader abstractions
 */
public class QueryFetcher implements Closeable
{
  /**
   * Number of reads getLogicalAutoMetrics makes before giving up; a read that returns a null
   * RecordMeta still uses one attempt.
   */
  private static final int RETRY_COUNT = 10;
  private Logger logger = LoggerFactory.getLogger(QueryFetcher.class);
  private final Store store;
  private final Configuration conf;

  /**
   * Cache of open readers keyed by store file type; getReader fills it and close empties it.
   */
  Map<StoreFileType, Store.Reader> readerMap = new HashMap<StoreFileType, Store.Reader>();

  public QueryFetcher(Store store, Configuration conf)
  {
    this.store = store;
    this.conf = conf;
  }

  public QueryFetcher(Configuration conf)
  {
    // Works on a copy of the given configuration, so later changes by the caller do not reach
    // readers created here.
    this.conf = new Configuration(conf);
    this.store = new HDFSStore();
  }

  public void toLastLogicalAutoMetrics() throws IOException {
    Store.Reader reader = getReader(RecordType.LOGICAL_AUTOMETRIC);
    reader.seekToLatest();
  }

  /**
   * Reads up to RETRY_COUNT records from the current reader position and returns
   * the logical auto metrics of the first record for the input operator,
   * or null if none was found
   */
  public JSONObject getLogicalAutoMetrics(String operatorName) throws IOException
  {
    Store.Reader reader = getReader(RecordType.LOGICAL_AUTOMETRIC);

    // Each pass reads one record header and key. A record for another operator is passed over
    // without reading its value. For example, if the match is the fourth record, three keys are
    // rejected and the fourth record's value is returned.
    for (int i = 0; i < RETRY_COUNT; i++)
    {
      RecordMeta recordMeta = reader.readNextRecordMeta();
      if (recordMeta != null)
      {
        LogicalAutoMetricRecord.LogicalAutoMetricKey key = (LogicalAutoMetricRecord.LogicalAutoMetricKey)reader.readCurrentRecordKey();
        if (key.operatorName.equals(operatorName))
        {
          //found a record for the operator
          LogicalAutoMetricRecord.LogicalAutoMetricValue value = (LogicalAutoMetricRecord.LogicalAutoMetricValue)reader.readCurrentRecordValue();
          return value.logicalMetrics;
        }
      }
    }
    return null;
  }



  private Store.Reader getReader(RecordType recordType) throws IOException
  {
    StoreFileType storeType = Store.recordTypeToStoreType.get(recordType);
    Store.Reader reader = readerMap.get(storeType);
    if (reader == null)
    {
      reader = store.createReader(storeType, conf);
      readerMap.put(storeType, reader);
    }
    return reader;
  }

  @Override
  public void close() throws IOException
  {
    // If one reader's close throws, the loop stops there and the readers not yet reached stay in
    // the map.
    Iterator<Map.Entry<StoreFileType, Store.Reader>> it = readerMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<StoreFileType, Store.Reader> next = it.next();
      next.getValue().close();
      it.remove();
    }
  }
}
