/*
 * Netty client for one outgoing link. connect opens a channel through the shared ClientBootstrap,
 * and send writes batches to it, completing each callback when its write finishes. Batches are
 * never queued here, so send relies on a successful connect having set the channel. Tasks passed
 * to execute run on a private single-thread scheduled executor. The two atomic flags are read from
 * write-completion listeners and set by connect and close.
 */
package com.talvevik.batchnetwork.netty;

import com.talvevik.batchnetwork.MessageBatch;
import com.talvevik.batchnetwork.TransportCallback;
import com.talvevik.batchnetwork.TransportClient;
import com.talvevik.batchnetwork.TransportClientListener;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

public class NettyTransportClient implements TransportClient {

  private ClientBootstrap bootstrap;
  private Channel channel;
  private TransportClientListener transportClientListener;
  /**
   * Set by close; from then on, write failures no longer reach the listener.
   */
  private AtomicBoolean disconnected;
  /**
   * Holds the single failure report per connection; a successful connect clears it.
   */
  private AtomicBoolean failureNotified;
  private ScheduledExecutorService executor;

  public NettyTransportClient(ClientBootstrap bootstrap) {
    this.bootstrap = bootstrap;
    this.disconnected = new AtomicBoolean(false);
    this.failureNotified = new AtomicBoolean(false);
    this.executor = Executors.newSingleThreadScheduledExecutor();
  }

  @Override
  public int getOverflowedBatchCount() {
    // unsupported
    return -1;
  }

  @Override
  public void setTransportClientListener(TransportClientListener transportClientListener) {
    this.transportClientListener = transportClientListener;
    
  }

  @Override
  public void connect(String protocol, String host, int port, final TransportCallback callback) {
    InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
    ChannelFuture future = bootstrap.connect(remoteAddress);
    future.addListener(new ChannelFutureListener() {
      public void operationComplete(ChannelFuture future) throws Exception {
        if (future.isSuccess()) {
          channel = future.getChannel();
          // Cleared so that a write failure on this new channel can again reach the listener.
          failureNotified.set(false);
          callback.done();
        } else {
          // A failed connect is reported only to the callback, never to the listener.
          callback.failed(future.getCause());
        }
      }
    });
  }

  @Override
  public void execute(final long millis, final Runnable task) {
    // Runs the task once after the delay, on the client's executor thread.
    executor.schedule(task, millis, TimeUnit.MILLISECONDS);
  }

  @Override
  public void send(MessageBatch batch, final TransportCallback callback) {
    // The write is asynchronous, and the callback runs from the future's listener once the batch
    // is written or the write fails.
    ChannelFuture future = channel.write(batch);
    future.addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) throws Exception {
        if (future.isSuccess()) {
          callback.done();
        } else {
          // Only the first write failure of a connection is passed to the listener, and only
          // before close. Every failed write still fails its own callback.
          if (! disconnected.get() &&
              failureNotified.compareAndSet(false, true)) {
            transportClientListener.onTransportFailure(future.getCause());
          }
          callback.failed(future.getCause());
        }
      }
    });
  }

  @Override
  public void close(Runnable onComplete) {
    disconnected.set(true);
    if (channel != null) {
      // Blocks until the channel has closed, so the link is down before onComplete runs.
      channel.disconnect();
      channel.close().awaitUninterruptibly();
    }
    // Its thread must end for AgentServer.stop to complete.
    executor.shutdown();
    // Runs on the caller's thread right away, without waiting for tasks still on the executor.
    onComplete.run();
  }

  @Override
  public void execute(Runnable run) {
    executor.execute(run);
  }
}
