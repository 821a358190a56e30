package com.talvevik.batchnetwork;

/**
 * Management view of the batch network settings, registered through MXWrapper by
 * BatchNetwork.init.
 */
public interface BatchNetworkMBean {
  
  /**
   * Returns the maximum send window size.
   *
   * @return The maximum send window size.
   */
  public int getMaxSendWindowSize();
  
  /**
   * Returns the maximum receive window size.
   *
   * @return The maximum receive window size.
   */
  public int getMaxReceiveWindowSize();

  /**
   * Returns the max batch size.
   *
   * @return The max batch size.
   */
  public int getMaxBatchSize();
  
  /**
   * Returns the secure protocol.
   *
   * @return The secure protocol.
   */
  public String getSecureProtocol();
  
  /**
   * Defaults to 32 * 1024 unless configured.
   */
  public int getSendBufferSize();
  
  /**
   * Defaults to 32 * 1024 unless configured.
   */
  public int getReceiveBufferSize();
  
  /**
   * Returns the max number of serial batches.
   *
   * @return The max number of serial batches.
   */
  public int getMaxSerialBatches();
}
