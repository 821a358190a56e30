/*
 * Shared Netty handler for every channel the server accepts. It maps each channel to its own
 * MessageReceiver, created on the channel's first batch or exception together with a
 * NettyTransportServer that wraps the channel. Batches and exceptions are passed to that receiver.
 * Closing a channel removes and closes its receiver, and close shuts every receiver still in the
 * map.
 */
package com.talvevik.batchnetwork.netty;

import com.talvevik.batchnetwork.MessageBatch;
import com.talvevik.batchnetwork.MessageReceiver;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;

public class ServerHandler extends SimpleChannelUpstreamHandler {
  private NettyBatchNetwork network;
  /**
   * Maps channel id to receiver. An entry goes, and its receiver closes, when its channel closes.
   */
  private Hashtable<Integer, MessageReceiver> receivers;
  
  public ServerHandler(NettyBatchNetwork network) {
    this.network = network;
    this.receivers = new Hashtable<Integer, MessageReceiver>();
  }
  
  @Override
  public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    // With SSL configured, the server starts the handshake as soon as the channel connects; this
    // check only tests getSecureProtocol against null.
    if (network.getSecureProtocol() != null) {
      SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
      sslHandler.handshake();
    }
  }
  
  private MessageReceiver getReceiver(Channel channel) {
    Integer channelId = channel.getId();
    MessageReceiver receiver = receivers.get(channelId);
    // The first event from a channel builds its receiver. For example, a batch on new channel id 7
    // stores a receiver under 7, and later events on that channel reuse it.
    if (receiver == null) {
      receiver = new MessageReceiver(network);
      receiver.setServer(new NettyTransportServer(channel));
      receiver.setRemoteAddress((InetSocketAddress) channel.getRemoteAddress());
      receivers.put(channelId, receiver);
    }
    return receiver;
  }
  
  public void close() {
    // Receivers are closed but stay in the map; only channelClosed removes entries.
    Enumeration<MessageReceiver> receiverEnum = receivers.elements();
    while (receiverEnum.hasMoreElements()) {
      MessageReceiver receiver = receiverEnum.nextElement();
      receiver.close();
    }
  }
  
  @Override
  public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
    MessageReceiver receiver = receivers.remove(e.getChannel().getId());
    if (receiver != null)
      receiver.close();
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
    getReceiver(e.getChannel()).receive((MessageBatch) e.getMessage());
  }
  
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
    // The exception goes to the channel's receiver, which is created first if the channel had none
    // yet.
    getReceiver(e.getChannel()).receive(e.getCause());
  }
}
