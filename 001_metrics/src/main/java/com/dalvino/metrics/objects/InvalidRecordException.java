/*
 * Unchecked exception for record contents that fail checks, as RecordMeta.validate throws for an
 * incompletely read header.
 */
package com.dalvino.metrics.objects;

public class InvalidRecordException extends RuntimeException
{
  static final long serialVersionUID = -1848914673093119567L;

  public InvalidRecordException()
  {
    super();
  }

  public InvalidRecordException(String message)
  {
    super(message);
  }

  public InvalidRecordException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public InvalidRecordException(Throwable cause)
  {
    super(cause);
  }
}
