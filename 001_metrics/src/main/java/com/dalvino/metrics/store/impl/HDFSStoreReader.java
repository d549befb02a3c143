/*
 * Reads the records of one store file type from an HDFS directory whose part files and index files
 * are listed in a meta file, and keeps up with the store as it grows. init loads the meta, opens
 * the latest part at its end, checks the version and opens the last index file. Each record is
 * read as meta, key, value and end-of-record marker. Offsets are tracked so that a record read
 * only in part is skipped. At end of file, resetStream either moves on to the next listed part or
 * waits and reopens the current part at the last record boundary. getNextFullRecord and the
 * iterator chain the three steps together.
 */
package com.dalvino.metrics.store.impl;

import com.dalvino.metrics.objects.KeyWritable;
import com.dalvino.metrics.objects.MetaFile;
import com.dalvino.metrics.objects.RecordMeta;
import com.dalvino.metrics.objects.ValueWritable;
import com.dalvino.metrics.objects.records.IndexRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.store.Store;
import com.dalvino.metrics.store.StoreFileType;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>HDFSStoreReader class.</p>
 *
 */
public class HDFSStoreReader implements Store.Reader
{
  public static final Logger LOG = LoggerFactory.getLogger(HDFSStoreReader.class);

  public static final long READAHEAD = 1024; //1KB

  /**
   * readNextRecordMeta calls resetStream after each end-of-file. At the end of an idle part it
   * therefore returns null after up to ten waits of 500 ms.
   */
  private static final int RETRY_COUNT = 10;
  private static final long RESET_SLEEP_MILLIS = 500;

  private Configuration conf;
  private String basePath;
  private String storePath;
  private StoreFileType storeFileType;

  private FileSystem fs;
  private FSDataInputStream metricsStream;
  private FSDataInputStream indexStream;

  /**
   * Byte offset in the current part just past the record whose meta was read last. seekToLatest
   * sets it to the file length, opening the next part sets it to 0, and resetStream seeks back to
   * it.
   */
  private long lastSuccessfulRecordEndOffset = 0;
  private int currentPart = 0;

  private MetaFile meta;

  private int retryAttempt = 0;
  private int readerMajorVersion;
  private int readerMinorVersion;
  /**
   * Bytes of the current record still to skip before the next meta can be read.
   */
  private int nextRecordBoundaryOffset = 0;

  private MetricsRecord currentRecord;
  private RecordMeta currentRecordMeta;

  private enum ReaderState
  {
    START, READ_META, READ_KEY, READ_VALUE, READ_EOR
  }

  private ReaderState state;

  @Override
  public void init(StoreFileType type, Configuration conf) throws IOException
  {
    this.conf = conf;
    this.storeFileType = type;
    basePath = conf.get(HDFSStoreConf.CONF_METRICS_DIR);
    fs = FileSystem.newInstance(conf);

    // With base directory /m and type APPMETRICS, the store path is /m/APPMETRICS, and the meta
    // file is read from /m/APPMETRICS/_META_.
    storePath = conf.get(HDFSStoreConf.CONF_METRICS_DIR) + "/" + storeFileType.name();
    if (basePath == null) {
      throw new IllegalArgumentException("Store path not found in conf");
    }

    Path path = new Path(storePath);
    if (!fs.exists(path)) {
      throw new RuntimeException("No metrics store found at this location : " + path);
    }
    // seekToLatest loads meta first, and the version check and the index path below both depend on
    // it.
    seekToLatest();
    setReaderVersion();
    // Opens the last listed index file. openFileForRead gives null when that file does not exist.
    indexStream = openFileForRead(new Path(meta.getIndexList().get(meta.getIndexList().size() - 1)));
  }

  private FSDataInputStream openFileForRead(Path path) throws IOException
  {
    FSDataInputStream stream = null;
    if (fs.exists(path)) {
      stream = fs.open(path);
    }
    return stream;
  }

  @Override
  public void setReaderVersion() throws IOException
  {
    // Rejects any meta version newer than library version 1.0. For example, 1.1 or 2.0 is
    // rejected, while 1.0 or 0.9 is accepted.
    if (meta.getMajorVersion() > Store.MAJOR_VERSION || (meta.getMajorVersion() == Store.MAJOR_VERSION && meta.getMinorVersion() > Store.MINOR_VERSION)) {
      //unsupported higher major/minor version of file system
      throw new UnsupportedOperationException("Store version not supported by library");
    }
    else {
      readerMajorVersion = meta.getMajorVersion();
      readerMinorVersion = meta.getMinorVersion();
    }
    MetricsRecord.initVersions(readerMajorVersion, readerMinorVersion);
  }

  private void refreshMeta()
  {
    meta = readMeta();
  }

  @Override
  public RecordMeta readNextRecordMeta() throws IOException
  {
    MetricsRecord r = null;
    for (int i = 0; i < RETRY_COUNT; i++) {
      try {
        // nextRecordBoundaryOffset skips whatever part of the previous record was left unread. It
        // is 0 after a full key and value read, and after the stream is opened at a record boundary.
        metricsStream.seek(metricsStream.getPos() + nextRecordBoundaryOffset);
        r = MetricsRecord.getMetricsRecordInstance(metricsStream);
        break;
      }
      catch (EOFException e) {
        resetStream();
      }
    }
    if (r != null) {
      currentRecord = r;
      currentRecordMeta = currentRecord.getRecordMeta();
      // With key length 20, value length 100 and EOR length E, this is 120+E. If the caller then
      // reads neither key nor value, the next call seeks past all of it.
      nextRecordBoundaryOffset = currentRecordMeta.getKeyLength() + currentRecordMeta.getValueLength() + MetricsRecord.getEORLength();
      // The whole record is counted once its meta is read, so a later reset comes back past this
      // record even if its key and value were never read.
      lastSuccessfulRecordEndOffset += RecordMeta.getRecordMetaLength() + currentRecordMeta.getKeyLength() + currentRecordMeta.getValueLength() + MetricsRecord.getEORLength();
      return currentRecordMeta;
    }
    else {
      return null;
    }
  }

  @Override
  public KeyWritable readCurrentRecordKey() throws IOException
  {
    if (currentRecord == null) {
      throw new IllegalStateException("Illegal state of stream when reading key");
    }
    KeyWritable k = currentRecord.getKey();
    k.readFields(metricsStream, currentRecordMeta.getKeyLength());
    // After the key, only the value and the end-of-record marker are left to skip.
    nextRecordBoundaryOffset = currentRecord.getRecordMeta().getValueLength() + MetricsRecord.getEORLength();
    return k;
  }

  @Override
  public ValueWritable readCurrentRecordValue() throws IOException
  {
    if (currentRecord == null) {
      throw new IllegalStateException("Illegal state of stream when reading value");
    }
    ValueWritable v = currentRecord.getValue();
    v.readFields(metricsStream, currentRecordMeta.getValueLength());
    // Set before the marker read, so if reading the marker fails, the next meta read skips the
    // marker.
    nextRecordBoundaryOffset = MetricsRecord.getEORLength();
    MetricsRecord.readEORMarker(metricsStream);
    nextRecordBoundaryOffset = 0;
    return v;
  }

  private boolean isNextPartAvailable()
  {
    // With three listed parts, a reader on part 1 sees a next part, while a reader on part 2 does
    // not.
    return meta.getPartList().size() > currentPart + 1;
  }

  private int getLatestPart()
  {
    return meta.getPartList().size() - 1;
  }

  private void closeCurrentPartFile() throws IOException
  {
    if (metricsStream != null) {
      metricsStream.close();
      metricsStream = null;
    }
  }

  /**
   * The part index is recorded even when the file is missing and the stream is null. Callers
   * position the stream at a record boundary, so nothing of an earlier record is left to skip.
   */
  private void openPartFile(int i) throws IOException
  {
    String s = meta.getPartList().get(i);
    metricsStream = openFileForRead(new Path(s));
    currentPart = i;
    nextRecordBoundaryOffset = 0;
  }

  private void seekToLatestRecordInPart() throws IOException
  {
    // The stream is placed at the visible file length, so only records written after opening are
    // returned.
    long pos = ((DFSInputStream) metricsStream.getWrappedStream()).getFileLength();
    metricsStream.seek(pos);
    alignRecordBoundary();
    lastSuccessfulRecordEndOffset = pos;
  }

  private void alignRecordBoundary() throws IOException
  {
    // Steps back the length of one end-of-record marker and reads it, which leaves the stream at
    // the same offset as before.
    metricsStream.seek(metricsStream.getPos() - MetricsRecord.getEORLength());
    MetricsRecord.readEORMarker(metricsStream);
  }

  @Override
  public void seekToLatest() throws IOException
  {
    refreshMeta();
    int latestPart = getLatestPart();
    openPartFile(latestPart);
    seekToLatestRecordInPart();
  }

  private void seekToLastReadRecord() throws IOException
  {
    metricsStream.seek(lastSuccessfulRecordEndOffset);
  }

  /**
   * The writer closes a part before it lists the next one. So once a newer part is listed and the
   * current one is read to its end, the next part is opened from its start.
   */
  private void resetStream() throws IOException
  {
    closeCurrentPartFile();
    refreshMeta();

    // Moves on only when a newer part is listed and every byte of the current part has been
    // consumed. For example, if part 0 has length 4096 and the offset is 4096, part 1 is opened
    // from byte 0.
    if (isNextPartAvailable() && fs.getFileStatus(new Path(meta.getPartList().get(currentPart))).getLen() <= lastSuccessfulRecordEndOffset) {
      LOG.info("Opening new part file.");
      openPartFile(currentPart + 1);
      lastSuccessfulRecordEndOffset = 0;
    }
    else {
      try {
        // When no newer data is ready, this wait paces the retries made by readNextRecordMeta.
        Thread.sleep(RESET_SLEEP_MILLIS);
      }
      catch (InterruptedException e) {
        LOG.warn("Sleep interrupted");
      }
      // Reopening lets data appended since the previous open be seen. The reader then returns to
      // the end of the last full record, if the part has one.
      openPartFile(currentPart);
      seekToLastReadRecord();
      // At offset 0 no record comes before the stream, and stepping back would fall before the
      // file start.
      if (lastSuccessfulRecordEndOffset > 0) {
        alignRecordBoundary();
      }
    }
  }

  @Override
  public MetricsRecord getNextFullRecord() throws IOException
  {
    // Null means the retries in readNextRecordMeta found no new record.
    if (readNextRecordMeta() == null) {
      return null;
    }
    readCurrentRecordKey();
    readCurrentRecordValue();
    return currentRecord;
  }

  @Override
  public Iterator<MetricsRecord> iterator() throws IOException
  {
    return new Iterator<MetricsRecord>()
    {
      MetricsRecord record = null;
      boolean checked = false;

      // hasNext holds the record it read until next() takes it; after a false hasNext the next call
      // looks again.
      @Override
      public boolean hasNext()
      {
        if (!checked) {
          try {
            record = getNextFullRecord();
            checked = record != null;
          }
          catch (IOException ex) {
            throw new RuntimeException(ex);
          }
        }

        return record != null;

      }

      @Override
      public MetricsRecord next()
      {
        if (!checked) {
          try {
            record = getNextFullRecord();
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

  @Override
  public IndexRecord readNextIndexRecord() throws IOException
  {
    IndexRecord i = new IndexRecord();
    // Reads from the index stream's current position, so successive calls walk through the index
    // file in order.
    i.readFields(indexStream);
    return i;
  }

  @Override
  public MetaFile readMeta()
  {
    MetaFile m = new MetaFile();
    // A failed read is tried once more on a fresh stream, and a second failure becomes a
    // RuntimeException.
    try (FSDataInputStream metaStream = fs.open(new Path(storePath + "/" + Store.FILE_META))) {
      m.readFields(metaStream);
    }
    catch (IOException e) {
      try (FSDataInputStream metaStream = fs.open(new Path(storePath + "/" + Store.FILE_META))) {
        m.readFields(metaStream);
      }
      catch (IOException e1) {
        throw new RuntimeException("Exception in reading Meta File " + e);
      }
    }
    return m;
  }

  @Override
  public void close() throws IOException
  {
    if (indexStream != null) {
      indexStream.close();
    }
    if (metricsStream != null) {
      metricsStream.close();
    }
    // The instance comes from FileSystem.newInstance rather than the shared cache, so closing it
    // affects only this reader.
    if (fs != null) {
      fs.close();
    }
  }

}
