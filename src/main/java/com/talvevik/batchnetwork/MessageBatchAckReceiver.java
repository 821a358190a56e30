/*
 * Netty handler on the connection that receives acks: it starts the TLS handshake when a secure
 * protocol is set, passes each decoded ack to BatchNetwork.ackBatch, and closes the channel on any
 * error.
 */
package com.talvevik.batchnetwork;

import fr.dyade.aaa.common.Debug;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MessageBatchAckReceiver extends SimpleChannelUpstreamHandler {
  public static final Logger logger = Debug.getLogger(MessageBatchAckReceiver.class.getName());

  private BatchNetwork network;

  public MessageBatchAckReceiver(BatchNetwork network) {
    this.network = network;
  }

  @Override
  public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    if (network.getSecureProtocol() != null) {
      // Expects the pipeline to hold an SslHandler whenever a secure protocol is configured.
      SslHandler sslHandler = ctx.getPipeline().get(SslHandler.class);
      sslHandler.handshake();
    }
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "MessageBatchAckReceiver.messageReceived" + e + ')');
    
    // The cast relies on an ack decoder sitting before this handler in the pipeline.
    MessageBatchAck messageBatchAck = (MessageBatchAck) e.getMessage();
    network.ackBatch(messageBatchAck);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
    if (logger.isLoggable(BasicLevel.DEBUG))
      logger.log(BasicLevel.DEBUG, "Unexpected exception from downstream: " + e, e.getCause());

    // The connection is dropped rather than trying to resynchronise the byte stream.
    e.getChannel().close();
  }
}
