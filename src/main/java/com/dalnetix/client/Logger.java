/*
 * Abstract sink for log output, one plain and one value-carrying method.
 */
package com.dalnetix.client;

public abstract class Logger
{
  public abstract void logWith(String message, Object value);

  public abstract void logInfo(String message);
}
