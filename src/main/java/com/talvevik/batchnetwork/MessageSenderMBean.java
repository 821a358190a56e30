package com.talvevik.batchnetwork;

/**
 * Management view of a MessageSender. Values are read without locking and may be slightly stale.
 */
public interface MessageSenderMBean {
  /**
   * Encoded size of what is unacknowledged or being written, as Message.getEncodedSize counts it.
   */
  public int getWindowSize();
  public int getOverflowedBatchCount();
}
