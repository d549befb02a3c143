/*
 * Names the configuration keys for the HDFS store. HDFSStoreReader takes the base directory from
 * CONF_METRICS_DIR, and each file type's data sits under baseDir/TYPE_NAME.
 */
package com.dalvino.metrics.store.impl;

public class HDFSStoreConf
{
  public static final String FILE_META_TMP = "_META_.tmp";

  public static final String CONF_ROLLOVER_SIZE = "dt.metrics.rollover.size";
  public static String CONF_METRICS_DIR = "dt.metrics.baseDir";
  public static String CONF_INDEX_WRITE_INTERVAL = "dt.metrics.index.write.interval";
  public static String CONF_STORE_FORCEREOPEN = "dt.metrics.store.forceReopen";

}
