package com.dalvino.metrics.api.objects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Writable;

/**
 * A Writable holding versions, part, index and temp file lists, and properties. write and
 * readFields must keep the same field order.
 */
public class MetaFile implements Writable
{
  private int majorVersion;
  private int minorVersion;
  private ArrayList<String> partList = new ArrayList<>();
  private ArrayList<String> tempList = new ArrayList<>();
  private ArrayList<String> indexList = new ArrayList<>();
  private Map<String, String> properties = new HashMap<>();

  public MetaFile()
  {
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    // Field order is: versions, parts, indexes, properties, temp files. readFields reads in this
    // exact order, so any change must be made in both.
    out.writeInt(majorVersion);
    out.writeInt(minorVersion);

//FIXME: We have to write this in a way that order is preserved.
    out.writeInt(partList.size());
    for (String s : partList) {
      // writeUTF throws if a string's encoded form exceeds 65535 bytes.
      out.writeUTF(s);
    }

    out.writeInt(indexList.size());
    for (String s : indexList) {
      out.writeUTF(s);
    }

    // HashMap order is not fixed, so properties may be written in any order. Only the key-value
    // pairs survive a round trip.
    out.writeInt(properties.size());
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      out.writeUTF(entry.getKey());
      out.writeUTF(entry.getValue());
    }

    out.writeInt(tempList.size());
    for (String s : tempList) {
      out.writeUTF(s);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    majorVersion = in.readInt();
    minorVersion = in.readInt();

    // Each list is cleared before refilling, so reading into a reused instance replaces its
    // contents instead of appending.
    int partListSize = in.readInt();
    partList.clear();
    // A negative count skips the loop instead of failing.
    while (partListSize-- > 0) {
      partList.add(in.readUTF());
    }

    int indexListSize = in.readInt();
    indexList.clear();
    while (indexListSize-- > 0) {
      indexList.add(in.readUTF());
    }

    properties.clear();
    int propertiesSize = in.readInt();
    while (propertiesSize-- > 0) {
      properties.put(in.readUTF(), in.readUTF());
    }

    int tempListSize = in.readInt();
    tempList.clear();
    while (tempListSize-- > 0) {
      tempList.add(in.readUTF());
    }
  }

  public int getMajorVersion()
  {
    return majorVersion;
  }

  public void setMajorVersion(int majorVersion)
  {
    this.majorVersion = majorVersion;
  }

  public int getMinorVersion()
  {
    return minorVersion;
  }

  public void setMinorVersion(int minorVersion)
  {
    this.minorVersion = minorVersion;
  }

  public void addPartFile(String path)
  {
    partList.add(path);
  }

  public void addIndexFile(String path)
  {
    indexList.add(path);
  }

  //FIXME this contract is fragile since order of entries need to be preserved
  // However current way is hard to make backward compatible in the future
  public ArrayList<String> getPartList()
  {
    // Returns the live list, not a copy; callers' changes go straight into what write() emits.
    return partList;
  }

  public void setPartList(ArrayList<String> partList)
  {
    // Stores the caller's list itself, so later changes to it show up in write().
    this.partList = partList;
  }

  public ArrayList<String> getIndexList()
  {
    return indexList;
  }

  public void setIndexList(ArrayList<String> indexList)
  {
    this.indexList = indexList;
  }

  public void addProperty(String key, String value)
  {
    properties.put(key, value);
  }

  //FIXME this contract is fragile. It returns entire property even when caller is interested in one property
  // Change it so the caller does not have to worry about underlying format of the property container
  public Map<String, String> getAllProperties()
  {
    // A read-only view; changes go through addProperty.
    return Collections.unmodifiableMap(properties);
  }

  public String getProperty(String key)
  {
    return properties.get(key);
  }

  public ArrayList<String> getTempList()
  {
    return tempList;
  }

  public void addTempFile(String tempFile)
  {
    tempList.add(tempFile);
  }

  /**
   * Drops index 0, the earliest added entry, which is the one getLatestTempFile returns. An empty
   * list throws.
   */
  public void removeTempFile()
  {
    if (tempList == null || tempList.isEmpty()) {
      throw new RuntimeException("Trying to remove from a null/empty temp list");
    }
    tempList.remove(0);
  }

  /**
   * Returns index 0, the entry added earliest by addTempFile, or null when the list is empty.
   */
  public String getLatestTempFile()
  {
    if (tempList != null && !tempList.isEmpty()) {
      return tempList.get(0);
    }
    return null;
  }


}
