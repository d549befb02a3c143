/*
 * Declares the contract for the metrics store: fixed file names, a format version, a table from
 * each record type to the kind of store file that holds it, and separate writer and reader
 * interfaces. Both interfaces take a store file type, a record type and a Hadoop Configuration in
 * init. The writer appends MetricsRecord and IndexRecord entries, properties and temp-file
 * records. The reader seeks by partition and offset, to the latest position or to a timestamp, and
 * iterates records forward or backward.
 */
package com.dalvino.metrics.api.store;

import com.dalvino.metrics.api.objects.MetaFile;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.records.IndexRecord;
import com.dalvino.metrics.api.objects.records.MetricsRecord;
import com.google.common.collect.ImmutableMap;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public interface Store
{

  String FILE_META = "_META_";
  String FILE_INDEX = "_INDEX_";
  String FILE_METRICS = "metric";
  String FILE_LOCK = "_LOCK_";

  int MAJOR_VERSION = 1;
  int MINOR_VERSION = 0;

  /**
   * Several record types share one file type. Container stats, container meta and physical
   * operator stats all go to PHYSICAL_OPSTATS. Each minute, hour and day historical type goes to
   * the logical or app file type of its kind, so HISTORICAL_OPSTATS_HOUR maps to LOGICAL_OPSTATS.
   * No record type maps to INDEX. The map is immutable, and get returns null for a record type
   * that is not listed.
   */
  public static final Map<RecordType, StoreFileType> recordTypeToStoreType = ImmutableMap.<RecordType, StoreFileType>builder()
          .put(RecordType.PHYSICAL_CONTAINER_STATS, StoreFileType.PHYSICAL_OPSTATS)
          .put(RecordType.PHYSICAL_OPSTATS, StoreFileType.PHYSICAL_OPSTATS)
          .put(RecordType.CONTAINER_META, StoreFileType.PHYSICAL_OPSTATS)
          .put(RecordType.PHYSICAL_AUTOMETRICS, StoreFileType.PHYSICAL_AUTOMETRICS)
          .put(RecordType.LOGICAL_OPSTATS, StoreFileType.LOGICAL_OPSTATS)
          .put(RecordType.LOGICAL_AUTOMETRICS, StoreFileType.LOGICAL_AUTOMETRICS)
          .put(RecordType.APP_STATS, StoreFileType.APP_STATS)
          .put(RecordType.APP_METRICS, StoreFileType.APP_METRICS)
          .put(RecordType.HISTORICAL_AUTOMETRICS_MIN, StoreFileType.LOGICAL_AUTOMETRICS)
          .put(RecordType.HISTORICAL_AUTOMETRICS_HOUR, StoreFileType.LOGICAL_AUTOMETRICS)
          .put(RecordType.HISTORICAL_AUTOMETRICS_DAY, StoreFileType.LOGICAL_AUTOMETRICS)
          .put(RecordType.HISTORICAL_OPSTATS_MIN, StoreFileType.LOGICAL_OPSTATS)
          .put(RecordType.HISTORICAL_OPSTATS_HOUR, StoreFileType.LOGICAL_OPSTATS)
          .put(RecordType.HISTORICAL_OPSTATS_DAY, StoreFileType.LOGICAL_OPSTATS)
          .put(RecordType.HISTORICAL_APP_STATS_MIN, StoreFileType.APP_STATS)
          .put(RecordType.HISTORICAL_APP_STATS_HOUR, StoreFileType.APP_STATS)
          .put(RecordType.HISTORICAL_APP_STATS_DAY, StoreFileType.APP_STATS)
          .put(RecordType.HISTORICAL_APP_METRICS_MIN, StoreFileType.APP_METRICS)
          .put(RecordType.HISTORICAL_APP_METRICS_HOUR, StoreFileType.APP_METRICS)
          .put(RecordType.HISTORICAL_APP_METRICS_DAY, StoreFileType.APP_METRICS)
          .build();

  interface Writer extends Closeable
  {
    void init(StoreFileType storeFileType, RecordType recordType, Configuration config) throws IOException;

    void writeRecord(MetricsRecord rec) throws IOException;

    void writeProperty(String key, String value) throws IOException;

    void checkpointStore() throws IOException;

    long getCurrentOffset() throws IOException;

    void writeIndex(IndexRecord indexRec) throws IOException;
    
    void clearTempFile() throws IOException;
    
    void writeToTempFile(MetricsRecord rec) throws IOException;

  }

  interface Reader extends Closeable
  {
    /**
     * Takes the same three arguments as Writer.init, so one reader is set up for one store file
     * type and one record type.
     */
    void init(StoreFileType storeFileType, RecordType recordType, Configuration config) throws IOException;

    void seek(int partition, long offset) throws IOException;

    void seekToLatest() throws IOException;

    void seekToTimestamp(long rtime) throws IOException;

    MetricsRecord getNextFullRecord() throws IOException;

    String readProperty(String key) throws IOException;

    Iterator<MetricsRecord> iterator() throws IOException;

    Iterator<MetricsRecord> reverseIterator() throws IOException;

    IndexRecord getIndexBeforeTimestamp(long timestamp) throws IOException;

    MetaFile readMeta(boolean DtFileCreator) throws IOException;
    
    void setReaderVersion() throws IOException;
    
    MetricsRecord readFromTempFile() throws IOException;
  }

}
