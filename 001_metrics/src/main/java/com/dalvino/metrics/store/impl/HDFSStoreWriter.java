/*
 * Appends serialized metrics records to size-limited part files in an HDFS folder for one store
 * file type. It also keeps a lock file, an index file of (timestamp, part number, offset) entries,
 * and a meta file listing every part and index file opened. init reads paths and limits from the
 * configuration, then takes the lock, recovers or creates the meta, opens a part file and an index
 * file, and persists the meta. Each writeRecord may first roll to a new part file, then writes and
 * flushes the record, and adds an index entry once the index interval has passed. close releases
 * the streams and the lock.
 */
package com.dalvino.metrics.store.impl;

import com.dalvino.metrics.objects.MetaFile;
import com.dalvino.metrics.objects.records.IndexRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.store.Store;
import com.dalvino.metrics.store.StoreFileType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;

public class HDFSStoreWriter implements Store.Writer {

  private String folderPath;

  private Configuration conf;

  private long maxPartFileSize;

  private long indexWriteInterval;

  private FileSystem fs;

  private FSDataOutputStream currentPartFileStream;

  private int partFileNum;

  private long currentPartFileTs;

  private FSDataOutputStream indexStream;

  private long lastIndexWriteTs;

  private MetaFile meta;

  @Override
  public void init(StoreFileType type, Configuration conf) throws IOException {
    this.conf = conf;
    // Each store file type gets its own subfolder under the configured metrics directory, named
    // after the enum constant.
    folderPath = conf.get(HDFSStoreConf.CONF_METRICS_DIR) + "/" + type.name();
    fs = FileSystem.newInstance(conf);
    // Both limits are compared against raw numbers: the rollover size against the part stream
    // position in bytes (default 134217728 = 128 MiB), and the index interval against a
    // millisecond difference (default 300000 = 5 minutes).
    maxPartFileSize = Long.parseLong(conf.get(HDFSStoreConf.CONF_ROLLOVER_SIZE, "134217728"));
    indexWriteInterval = Long.parseLong(conf.get(HDFSStoreConf.CONF_INDEX_WRITE_INTERVAL, "300000"));
    buildOrRecoverStore();
  }

  private void buildOrRecoverStore() throws IOException {
    Path path = new Path(folderPath);

    if (!fs.exists(path)) {
      fs.mkdirs(path);
    }

    Path lockFilePath = new Path(folderPath + "/" + Store.FILE_LOCK);

    // An unset force-reopen key parses as false, so an existing lock refuses the open unless the
    // flag is explicitly "true"; with it, the old lock is replaced.
    if (fs.exists(lockFilePath)) {
      if (!Boolean.parseBoolean(conf.get(HDFSStoreConf.CONF_STORE_FORCEREOPEN))) {
        throw new UnsupportedOperationException("The store is already locked. " +
                "This means there is already a writer writing to this store.");
      }
      fs.delete(lockFilePath, true);
    }

    fs.createNewFile(lockFilePath);

    // Meta must be loaded before the part and index files are opened, because opening them
    // registers their paths in it.
    recoverMetaFile();
    openNewPartFile();
    openNewIndexFile();
    writeMeta();
  }

  private void recoverMetaFile() throws IOException {
    meta = new MetaFile();
    Path tmpMetaFile = new Path(folderPath + "/" + HDFSStoreConf.FILE_META_TMP);
    Path metaFile = new Path(folderPath + "/" + Store.FILE_META);

    if (fs.exists(tmpMetaFile)) {
      ((DistributedFileSystem) fs).rename(tmpMetaFile, metaFile, Options.Rename.OVERWRITE); //If tmp meta file exists, assume it is the latest
    }

    // A store without a meta file is new, so it gets the current format version; otherwise
    // versions and file lists come from the stored meta.
    if (fs.exists(metaFile)) {
      try (FSDataInputStream metaStream = fs.open(metaFile)) {
        meta.readFields(metaStream);
      }
    } else {
      meta.setMajorVersion(Store.MAJOR_VERSION);
      meta.setMinorVersion(Store.MINOR_VERSION);
    }
  }

  private void openNewPartFile() throws IOException {
    // partFileNum is not restored from the meta; it counts the part files opened by this instance,
    // so the first file is number 1, and index entries carry this number.
    partFileNum++;
    currentPartFileTs = System.currentTimeMillis();
    // The part file is named by its opening millisecond; if that path already exists,
    // openFileForWrite appends to it.
    String path = folderPath + "/" + Store.FILE_METRICS + "." + currentPartFileTs;
    currentPartFileStream = openFileForWrite(new Path(path));
    meta.addPartFile(path);
  }

  private void closeCurrentPartFile() throws IOException {
    currentPartFileStream.close();
    currentPartFileTs = 0;
  }

  private FSDataOutputStream openFileForWrite(Path path) throws IOException {
    FSDataOutputStream stream;
    if (fs.exists(path)) {
      stream = fs.append(path);
    } else {
      stream = fs.create(path);
    }

    return stream;
  }

  private boolean isRollover() throws IOException {
    // The check runs before each write, so a file can exceed the limit by one record: with a limit
    // of 100 and position 90, a 30-byte record leaves 120, and only the next write rolls over.
    return currentPartFileStream.getPos() > maxPartFileSize;
  }

  @Override
  public void writeRecord(MetricsRecord record) throws IOException {
    if (isRollover()) {
      closeCurrentPartFile();
      openNewPartFile();
      writeMeta();
    }

    // Serializing into a buffer first sends the whole record to the part file in one write call.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    record.write(dos);
    baos.flush();

    currentPartFileStream.write(baos.toByteArray());
    ((DFSOutputStream) currentPartFileStream.getWrappedStream()).hflush();

    // Syncing with UPDATE_LENGTH makes the file length seen by readers reach the offset the index
    // entry is about to record.
    if (isTimeToWriteIndex()) {
      ((DFSOutputStream) currentPartFileStream.getWrappedStream()).hsync(
              EnumSet.of(HdfsDataOutputStream.SyncFlag.UPDATE_LENGTH));
      writeIndex(getLastIndexRecord());
    }
  }

  @Override
  public void checkpointStore() throws IOException {
    // Starts a fresh part file and persists the meta so the new file is listed at once.
    closeCurrentPartFile();
    openNewPartFile();
    writeMeta();
  }

  private void writeIndex(IndexRecord indexRecord) throws IOException {
    if (indexRecord == null) {
      return;
    }
    // lastIndexWriteTs starts at 0, so the first record written always produces an index entry.
    indexRecord.write(indexStream);
    ((DFSOutputStream) indexStream.getWrappedStream()).hflush();
    lastIndexWriteTs = System.currentTimeMillis();
  }

  private IndexRecord getLastIndexRecord() {
    long offset;
    try {
      // The offset is the position after the latest write, that is, the end of the data in the
      // current part file; -1 only when no part file is open.
      offset = currentPartFileStream != null ? currentPartFileStream.getPos() : -1;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    if (offset == -1) {
      return null;
    }
    return new IndexRecord(System.currentTimeMillis(), partFileNum, offset);
  }

  private boolean isTimeToWriteIndex() {
    return (System.currentTimeMillis() - lastIndexWriteTs) > indexWriteInterval;
  }

  private void openNewIndexFile() throws IOException {
    String path = folderPath + "/" + Store.FILE_INDEX + "." + System.currentTimeMillis();
    indexStream = openFileForWrite(new Path(path));
    meta.addIndexFile(path);
  }

  private void writeMeta() throws IOException {
    // Write to a temp file first, then rename it over the meta file, replacing it (FileSystem.rename
    // onto an existing file replaces nothing on HDFS)
    Path tmpPath = new Path(folderPath + "/" + HDFSStoreConf.FILE_META_TMP);
    FSDataOutputStream tmpMetaStream = fs.create(tmpPath);
    meta.write(tmpMetaStream);
    tmpMetaStream.close();

    ((DistributedFileSystem) fs).rename(tmpPath, new Path(folderPath + "/" + Store.FILE_META), Options.Rename.OVERWRITE);
  }

  public String getFolderPath() {
    return folderPath;
  }

  /**
   * Unlike checkpointStore, the meta is not rewritten here, so the new part file appears in the
   * stored meta only at the next writeMeta.
   */
  public void checkpointFile() throws IOException {
    closeCurrentPartFile();
    openNewPartFile();
  }

  @Override
  public void close() throws IOException {
    closeCurrentPartFile();
    indexStream.close();
    // Removing the lock lets a later init open this folder without the force-reopen flag.
    fs.delete(new Path(folderPath + "/" + Store.FILE_LOCK), false);
    fs.close();
  }

  @Override
  public int hashCode() {
    // Writers compare equal by folder path, consistent with equals below.
    return folderPath.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof HDFSStoreWriter)) {
      return false;
    }
    return folderPath.equals(((HDFSStoreWriter) obj).folderPath);
  }
}
