/*
 * Logger whose two methods do nothing, silently discarding all output.
 */
package com.dalnetix.client;

public class NullLogger extends Logger {
  @Override
  public void logWith(String message, Object value) {
  }

  @Override
  public void logInfo(String message) {
  }
}
