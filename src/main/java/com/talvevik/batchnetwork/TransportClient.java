package com.talvevik.batchnetwork;

/**
 * Client end of the link to one remote server, used by its MessageSender. execute runs the
 * tasks one at a time, in order, on the client's own queue.
 */
public interface TransportClient {
  public void connect(String protocol, String host, int port, TransportCallback callback) throws Exception;
  public void send(MessageBatch batch, TransportCallback callback);
  public void execute(Runnable run);
  /**
   * Runs run after millis milliseconds on the same queue; MessageSender waits RECONNECT_DELAY this
   * way.
   */
  public void execute(long millis, Runnable run);
  public void close(Runnable onComplete);
  public void setTransportClientListener(TransportClientListener transportClientListener);
  /**
   * MessageSender reports this count as its own through MessageSenderMBean.
   */
  public int getOverflowedBatchCount();
}
