package com.talvevik.batchnetwork;

/**
 * Completion of an asynchronous transport operation: a connection or the write of a batch.
 */
public interface TransportCallback {
  public void done();
  /**
   * For a transient batch, MessageSender treats failed like done: both release its window share.
   */
  public void failed(Throwable error);
}
