package com.talvevik.batchnetwork;

/**
 * Server end of one accepted link, used by its MessageReceiver to throttle reading and to send
 * acks.
 */
public interface TransportServer {
  /**
   * The HawtDispatch implementation pauses reads from the link, so the sender's writes back up
   * until resume.
   */
  public void suspend();
  public void resume();
  public void close();
  public void send(MessageBatchAck ack);
}
