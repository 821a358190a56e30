/*
 * Read-only attributes of a MessageReceiver: flow-control state, counters and queue depths.
 */
package com.talvevik.batchnetwork;

public interface MessageReceiverMBean {
  public boolean isOverflowed();
  public int getWindowSize();
  public int getReceivedMessageCount();
  public int getCommandCount();
  public int getSerialBatchCount();
}
