package com.dalvino.metrics.store;

import com.dalvino.metrics.objects.KeyWritable;
import com.dalvino.metrics.objects.MetaFile;
import com.dalvino.metrics.objects.RecordMeta;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.ValueWritable;
import com.dalvino.metrics.objects.records.IndexRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.google.common.collect.ImmutableMap;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * This class contains all the objects required for reading and writing metrics and metrics index.
 * This object is used by store writers and readers like HDFSStoreWriter and HDFSStoreReader.
 *
 */
public interface Store
{
  /**
   * Readers accept store meta with a lower major version, or the same major and a minor up to this
   * value. Anything newer is rejected.
   */
  public static final int MAJOR_VERSION = 1;
  public static final int MINOR_VERSION = 0;

  public static final String FILE_META = "_META_";
  public static final String FILE_INDEX = "_INDEX_";
  public static final String FILE_METRICS = "metric";
  public static final String FILE_LOCK = "_LOCK_";

  /**
   * Several record types share a file type. PHYSICAL_SYSTEM holds container metrics, operator
   * metrics and container meta in one stream.
   */
  public static final Map<RecordType, StoreFileType> recordTypeToStoreType = ImmutableMap.<RecordType, StoreFileType>builder()
          .put(RecordType.PHYSICAL_CONTAINER_METRIC, StoreFileType.PHYSICAL_SYSTEM)
          .put(RecordType.PHYSICAL_OPERATOR_METRIC, StoreFileType.PHYSICAL_SYSTEM)
          .put(RecordType.CONTAINER_META, StoreFileType.PHYSICAL_SYSTEM)
          .put(RecordType.PHYSICAL_AUTOMETRIC, StoreFileType.PHYSICAL_AUTOMETRICS)
          .put(RecordType.LOGICAL_OPERATOR_METRIC, StoreFileType.LOGICAL_SYSTEM)
          .put(RecordType.LOGICAL_AUTOMETRIC, StoreFileType.LOGICAL_AUTOMETRICS)
          .put(RecordType.APP_METRICS, StoreFileType.APPMETRICS)
          .build();

  /**
   * The returned writer is already initialised for the given file type.
   */
  Writer createWriter(StoreFileType storeType, Configuration conf) throws IOException;

  /**
   * The returned reader is already initialised for the given file type.
   */
  Reader createReader(StoreFileType type, Configuration conf) throws IOException;

  public interface Writer extends Closeable
  {
    void init(StoreFileType type, Configuration conf) throws IOException;

    void writeRecord(MetricsRecord record) throws IOException;

    void checkpointStore() throws IOException;
  }

  /**
   * The key and value reads apply to the record whose meta was read last. Read meta first, then
   * key, then value.
   */
  public interface Reader extends Closeable
  {
    /**
     * Initializes the reader and connects to the store
     *
     * @param type     file type from enum StoreFileType
     * @param conf     configuration
     * @throws IOException when file open fails for the specified type.
     */
    void init(StoreFileType type, Configuration conf) throws IOException;

    /**
     * After this, reading starts after the last complete record present at the time of the call.
     */
    void seekToLatest() throws IOException;

    RecordMeta readNextRecordMeta() throws IOException;

    KeyWritable readCurrentRecordKey() throws IOException;

    ValueWritable readCurrentRecordValue() throws IOException;

    /**
     * This reads meta, key and value in that order and returns the record they filled.
     */
    MetricsRecord getNextFullRecord() throws IOException;

    Iterator<MetricsRecord> iterator() throws IOException;

    IndexRecord readNextIndexRecord() throws IOException;

    MetaFile readMeta() throws IOException;

    void setReaderVersion() throws IOException;
  }
}
