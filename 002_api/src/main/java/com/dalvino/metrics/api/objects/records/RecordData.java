/*
 * Serializes a record as its key bytes followed directly by its value bytes, with subclasses
 * supplying the key and value objects through getKey and getValue.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public abstract class RecordData extends AbstractWritableAdapter
{

  public RecordKey key;

  public RecordValue value;

  private byte[] serializedKey;

  private byte[] serializedValue;

  public int keyLength;

  public int valueLength;

  public abstract RecordKey getKey();

  public abstract RecordValue getValue();

  @Override
  public void readFields(DataInput in) throws IOException
  {

    // Reads the key and then the value, in the order write emits them; no lengths are stored
    // between the two, so each part must read exactly what its own write produced.
    getKey().readFields(in);
    getValue().readFields(in);
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    // The bytes are cached after the first serialization, so changes made to the key or value
    // afterwards are not written until serializeKeyVal runs again.
    if (serializedKey == null || serializedValue == null) {
      serializeKeyVal();
    }

    out.write(serializedKey);
    out.write(serializedValue);
  }

  /**
   * Also stores both byte lengths: a 20-byte key and a 64-byte value give keyLength 20 and
   * valueLength 64.
   */
  public void serializeKeyVal() throws IOException
  {
    this.serializedKey = getBytes(this.getKey());
    this.serializedValue = getBytes(this.getValue());
    this.keyLength = serializedKey.length;
    this.valueLength = serializedValue.length;

  }

  private byte[] getBytes(Writable w) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    w.write(dos);
    baos.flush();
    return baos.toByteArray();
  }

}
