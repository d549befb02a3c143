/*
 * Checked exception whose text is kept only in msg and read through getMsg. The text is not passed
 * to Exception.
 */
package com.dalvino.metrics.store.impl;

/**
 * <p>EOSException class.</p>
 *
 */
public class EOSException extends Exception
{

  private String msg = null;

  public EOSException()
  {
    msg = null;
  }

  public EOSException(String msg)
  {
    this.msg = msg;
  }

  public String getMsg()
  {
    return msg;
  }
}
