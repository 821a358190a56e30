/*
 * Holds one acknowledgement: the acking server's id and the ids of the persistent messages it
 * received, as built by MessageReceiver and carried by the ack codecs.
 */
package com.talvevik.batchnetwork;

import java.util.List;

public class MessageBatchAck {
  private short serverId;
  private List<MessageId> messageIds;

  public MessageBatchAck(short serverId, List<MessageId> messageIds) {
    this.serverId = serverId;
    this.messageIds = messageIds;
  }

  public short getServerId() {
    return serverId;
  }

  public List<MessageId> getMessageIds() {
    return messageIds;
  }

  @Override
  public String toString() {
    return "MessageBatchAck [serverId=" + serverId + ", messageIds="
        + messageIds + "]";
  }
}
