/*
 * Holds a major and minor format version and two lists of file paths, part files and index files,
 * and serializes them as a Hadoop Writable. write emits the two version ints, then each list as an
 * int count followed by that many UTF strings. readFields reads the same order back into this
 * object.
 */
package com.dalvino.metrics.objects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Writable;

/**
 * The meta information file.
 */
public class MetaFile implements Writable
{
  private int majorVersion;
  private int minorVersion;
  private ArrayList<String> partList;
  private ArrayList<String> indexList;

  public MetaFile()
  {
    partList = new ArrayList<String>();
    indexList = new ArrayList<String>();
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    out.writeInt(majorVersion);
    out.writeInt(minorVersion);
    out.writeInt(partList.size());
    for (String s : partList) {
      out.writeUTF(s);
    }
    out.writeInt(indexList.size());
    for (String s : indexList) {
      out.writeUTF(s);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    majorVersion = in.readInt();
    minorVersion = in.readInt();
    int partListSize = in.readInt();
    // Clearing first makes readFields replace, rather than append to, lists left from an earlier
    // use of the same object.
    partList.clear();
    // The post-decrement runs the body exactly count times, so a count of zero or a negative count
    // adds nothing.
    while(partListSize-- > 0) {
      partList.add(in.readUTF());
    }
    int indexListSize = in.readInt();
    indexList.clear();
    while(indexListSize-- > 0) {
      indexList.add(in.readUTF());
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

  public void addPartFile(String path) {
    partList.add(path);
  }

  public void addIndexFile(String path) {
    indexList.add(path);
  }

  public ArrayList<String> getPartList()
  {
    return partList;
  }

  public void setPartList(ArrayList<String> partList)
  {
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
}
