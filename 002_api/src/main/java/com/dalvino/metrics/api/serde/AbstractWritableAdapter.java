package com.dalvino.metrics.api.serde;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.io.Writable;

/**
 * Makes a class that only declares fields a Writable. write emits the instance fields (superclass
 * first, each class's fields by name): ints, longs and doubles as themselves, Strings as a presence
 * flag and UTF, nested adapters as a presence flag and their own fields, anything else (other
 * primitives boxed) as an int length and its Java-serialized bytes. readFields reads the same layout back into this instance and
 * takes exactly the bytes that write emitted.
 */
public abstract class AbstractWritableAdapter implements Writable, Serializable
{
  @Override
  public void write(DataOutput out) throws IOException
  {
    try {
      for (Field f : fields(getClass())) {
        writeValue(out, f.getType(), f.get(this));
      }
    } catch (IllegalAccessException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException
  {
    try {
      for (Field f : fields(getClass())) {
        f.set(this, readValue(in, f.getType(), f.get(this)));
      }
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
  }

  private static List<Field> fields(Class<?> c)
  {
    List<Field> result = new ArrayList<>();
    if (c.getSuperclass() != AbstractWritableAdapter.class) {
      result.addAll(fields(c.getSuperclass()));
    }
    List<Field> own = new ArrayList<>();
    for (Field f : c.getDeclaredFields()) {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
        f.setAccessible(true);
        own.add(f);
      }
    }
    own.sort(Comparator.comparing(Field::getName));
    result.addAll(own);
    return result;
  }

  private void writeValue(DataOutput out, Class<?> type, Object v) throws IOException
  {
    if (type == int.class) {
      out.writeInt((Integer)v);
    } else if (type == long.class) {
      out.writeLong((Long)v);
    } else if (type == double.class) {
      out.writeDouble((Double)v);
    } else if (type == String.class || AbstractWritableAdapter.class.isAssignableFrom(type)) {
      out.writeBoolean(v != null);
      if (v instanceof String) {
        out.writeUTF((String)v);
      } else if (v != null) {
        ((AbstractWritableAdapter)v).write(out);
      }
    } else {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
        oos.writeObject(v);
      }
      out.writeInt(bytes.size());
      out.write(bytes.toByteArray());
    }
  }

  private Object readValue(DataInput in, Class<?> type, Object current) throws IOException, ReflectiveOperationException
  {
    if (type == int.class) {
      return in.readInt();
    } else if (type == long.class) {
      return in.readLong();
    } else if (type == double.class) {
      return in.readDouble();
    } else if (type == String.class) {
      return in.readBoolean() ? in.readUTF() : null;
    } else if (AbstractWritableAdapter.class.isAssignableFrom(type)) {
      if (!in.readBoolean()) {
        return null;
      }
      AbstractWritableAdapter nested = current != null ? (AbstractWritableAdapter)current : newInstance(type);
      nested.readFields(in);
      return nested;
    }
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return ois.readObject();
    }
  }

  /**
   * A member class that is not static takes its enclosing instance, which is this one.
   */
  private AbstractWritableAdapter newInstance(Class<?> type) throws ReflectiveOperationException
  {
    if (type.isMemberClass() && !Modifier.isStatic(type.getModifiers())) {
      Constructor<?> c = type.getDeclaredConstructor(type.getEnclosingClass());
      c.setAccessible(true);
      return (AbstractWritableAdapter)c.newInstance(this);
    }
    Constructor<?> c = type.getDeclaredConstructor();
    c.setAccessible(true);
    return (AbstractWritableAdapter)c.newInstance();
  }
}
