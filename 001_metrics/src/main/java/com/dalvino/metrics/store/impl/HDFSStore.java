/*
 * Store backed by HDFS that builds a new HDFSStoreWriter or HDFSStoreReader on every call. Each
 * one runs init before it is returned, so callers get a ready object, or else the IOException from
 * init.
 */
package com.dalvino.metrics.store.impl;

import com.dalvino.metrics.store.Store;
import com.dalvino.metrics.store.StoreFileType;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

/**
 * <p>HDFSStore class.</p>
 *
 */
public class HDFSStore implements Store
{

  @Override
  public Writer createWriter(StoreFileType type, Configuration conf) throws IOException
  {
    HDFSStoreWriter hdfsStoreWriter = new HDFSStoreWriter();
    hdfsStoreWriter.init(type, conf);
    return hdfsStoreWriter;
  }

  @Override
  public Reader createReader(StoreFileType type, Configuration conf) throws IOException
  {
    HDFSStoreReader hdfsStoreReader = new HDFSStoreReader();
    hdfsStoreReader.init(type, conf);
    return hdfsStoreReader;
  }
}
