/*
 * Server-side handle on one accepted Netty channel, through which a receiver writes acks and
 * pauses or resumes reading to hold back the sender. Tasks passed to execute run one at a time on
 * a private thread, which close shuts down once the channel has closed.
 */
package com.talvevik.batchnetwork.netty;

import com.talvevik.batchnetwork.MessageBatchAck;
import com.talvevik.batchnetwork.TransportServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.channel.Channel;

public class NettyTransportServer implements TransportServer {
  private Channel channel;
  private ExecutorService executor;
  
  public NettyTransportServer(Channel channel) {
    this.channel = channel;  
    this.executor = Executors.newSingleThreadExecutor();
  }

  @Override
  public void suspend() {
    channel.setReadable(false);
  }

  @Override
  public void resume() {
    channel.setReadable(true);
  }

  @Override
  public void close() {
    channel.close().awaitUninterruptibly();
    executor.shutdown();
  }

  @Override
  public void send(MessageBatchAck ack) {
    // Does not wait for the write; any failure surfaces through the channel's pipeline.
    channel.write(ack);
  }
  
  public void execute(Runnable run) {
    executor.execute(run);
  }
}
