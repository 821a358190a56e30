package com.talvevik.batchnetwork;

import fr.dyade.aaa.agent.ServerDesc;

/**
 * Told by a TransportClient of the remote server it serves and of the loss of its link.
 */
public interface TransportClientListener {
  public ServerDesc getServerDesc();
  /**
   * MessageSender acts on this only while connected, then retries after RECONNECT_DELAY.
   */
  public void onTransportFailure(Throwable error);
}
