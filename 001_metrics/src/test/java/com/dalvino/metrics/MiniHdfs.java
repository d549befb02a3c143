/*
 * Starts one single-datanode MiniDFSCluster per test class and gives the tests the helpers they
 * share. These are configurations that point at that cluster and a metrics base directory, a
 * reader of a store's _META_ file and of every record in the parts it lists, a poll that waits for
 * records to appear, and a factory of minimally filled records for each record type. The cluster
 * field is set in startCluster and read by conf, so conf works only between the @BeforeClass and
 * @AfterClass hooks. The readers open a FileSystem of their own and close it, leaving any cached
 * instance untouched.
 */
package com.dalvino.metrics;

import com.dalvino.metrics.objects.MetaFile;
import com.dalvino.metrics.objects.RecordType;
import com.dalvino.metrics.objects.records.ContainerMetaRecord;
import com.dalvino.metrics.objects.records.ContainerMetricRecord;
import com.dalvino.metrics.objects.records.LogicalAutoMetricRecord;
import com.dalvino.metrics.objects.records.LogicalOperatorMetricRecord;
import com.dalvino.metrics.objects.records.MetricsRecord;
import com.dalvino.metrics.objects.records.PhysicalAutoMetricRecord;
import com.dalvino.metrics.objects.records.PhysicalOperatorMetricRecord;
import com.dalvino.metrics.store.StoreFileType;
import com.dalvino.metrics.store.impl.HDFSStoreConf;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The base of the tests that need HDFS: one in-process cluster per test class, and a plain reading
 * of a store from the part files that its _META_ lists.
 */
public abstract class MiniHdfs
{
  /**
   * Shared by every test of the running class; null until startCluster runs.
   */
  private static MiniDFSCluster cluster;

  @BeforeClass
  public static void startCluster() throws IOException
  {
    Configuration conf = new Configuration();
    // A fresh temp directory per class keeps each cluster's blocks apart from those of earlier
    // runs and other classes.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("minidfs").toString());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
  }

  @AfterClass
  public static void stopCluster()
  {
    cluster.shutdown();
  }

  public static Configuration conf(String baseDir)
  {
    Configuration conf = new Configuration();
    // Points the default file system at this cluster, so unqualified paths such as "/metrics"
    // resolve in HDFS.
    conf.set(FileSystem.FS_DEFAULT_NAME_KEY, cluster.getURI().toString());
    conf.set(HDFSStoreConf.CONF_METRICS_DIR, baseDir);
    return conf;
  }

  /**
   * A reader's configuration with a FileSystem of its own, as in another process, so that closing
   * the reader leaves the writers' FileSystem open.
   */
  public static Configuration readerConf(Configuration conf)
  {
    Configuration readerConf = new Configuration(conf);
    // With the cache off, FileSystem.get on this configuration builds a new instance instead of
    // returning the one the writers hold, so closing one never closes the other.
    readerConf.setBoolean("fs.hdfs.impl.disable.cache", true);
    return readerConf;
  }

  public static MetaFile meta(Configuration conf, StoreFileType type) throws IOException
  {
    // _META_ sits at <metrics dir>/<store type name>/_META_, e.g.
    // /rollover/PHYSICAL_SYSTEM/_META_; newInstance gives a FileSystem whose close here cannot
    // affect a writer's.
    try (FileSystem fs = FileSystem.newInstance(conf);
         FSDataInputStream in = fs.open(new Path(conf.get(HDFSStoreConf.CONF_METRICS_DIR) + "/" + type.name() + "/_META_"))) {
      MetaFile meta = new MetaFile();
      meta.readFields(in);
      return meta;
    }
  }

  public static List<MetricsRecord> records(Configuration conf, StoreFileType type) throws IOException
  {
    List<MetricsRecord> records = new ArrayList<>();
    try (FileSystem fs = FileSystem.newInstance(conf)) {
      // Parts are read in the order _META_ lists them, so the result keeps write order across
      // rollovers.
      for (String part : meta(conf, type).getPartList()) {
        try (FSDataInputStream in = fs.open(new Path(part))) {
          while (true) {
            MetricsRecord r;
            try {
              // A part ends where the next record header would begin; an EOF inside the key, the
              // value or the end marker is not caught and fails the whole call.
              r = MetricsRecord.getMetricsRecordInstance(in);
            } catch (EOFException end) {
              break;
            }
            // The header gives the byte lengths that the key's and the value's readFields consume.
            r.getKey().readFields(in, r.getRecordMeta().getKeyLength());
            r.getValue().readFields(in, r.getRecordMeta().getValueLength());
            MetricsRecord.readEORMarker(in);
            records.add(r);
          }
        }
      }
    }
    return records;
  }

  /**
   * Waits up to ten seconds for a store to hold at least count records.
   */
  public static List<MetricsRecord> await(Configuration conf, StoreFileType type, int count) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    List<MetricsRecord> records = Collections.emptyList();
    while (System.currentTimeMillis() < end) {
      try {
        // Until the writer has created _META_ the read fails, which counts as no records yet.
        records = records(conf, type);
      } catch (IOException storeNotThereYet) {
        records = Collections.emptyList();
      }
      // The loop can also end on time with fewer records than asked, so callers assert on the size
      // they get back.
      if (records.size() >= count) {
        break;
      }
      Thread.sleep(100);
    }
    return records;
  }

  /**
   * A record of the given type with every field that write needs, its timestamp set.
   */
  public static MetricsRecord record(RecordType type, String name, long windowId) throws Exception
  {
    // Each record gets the current time as its timestamp; name and windowId go into whichever key
    // and value fields the type needs.
    MetricsRecord r = MetricsRecord.getNewMetricsRecordInstance(type);
    r.getRecordMeta().setTimestamp(System.currentTimeMillis());
    switch (type) {
      case PHYSICAL_OPERATOR_METRIC:
        ((PhysicalOperatorMetricRecord)r).getKey().containerId = name;
        ((PhysicalOperatorMetricRecord)r).getValue().operatorName = name;
        ((PhysicalOperatorMetricRecord)r).getValue().windowId = windowId;
        break;
      case PHYSICAL_CONTAINER_METRIC:
        ((ContainerMetricRecord)r).getKey().containerId = name;
        ((ContainerMetricRecord)r).getValue().heartbeatSentTimeMS = windowId;
        break;
      case CONTAINER_META:
        ((ContainerMetaRecord)r).getKey().containerId = name;
        ((ContainerMetaRecord)r).getValue().bufferServerHost = "localhost";
        ((ContainerMetaRecord)r).getValue().jvmName = name;
        ((ContainerMetaRecord)r).getValue().operatorIds = Collections.singletonList((int)windowId);
        break;
      case PHYSICAL_AUTOMETRIC:
        ((PhysicalAutoMetricRecord)r).getKey().windowId = windowId;
        ((PhysicalAutoMetricRecord)r).getValue().physicalMetrics = new JSONObject().put("name", name);
        break;
      case LOGICAL_OPERATOR_METRIC:
        ((LogicalOperatorMetricRecord)r).getKey().operatorName = name;
        ((LogicalOperatorMetricRecord)r).getKey().windowId = windowId;
        ((LogicalOperatorMetricRecord)r).getValue().totalTuplesProcessed = 10 * windowId;
        break;
      // Every other type is filled as a logical auto-metric record whose metrics object holds
      // "window", so a reader can tell which write it came from.
      default:
        ((LogicalAutoMetricRecord)r).getKey().operatorName = name;
        ((LogicalAutoMetricRecord)r).getKey().windowId = windowId;
        ((LogicalAutoMetricRecord)r).getValue().logicalMetrics = new JSONObject().put("window", windowId);
    }
    return r;
  }
}
