/*
 * Builds a Netty transport for the batch network: a client bootstrap for outgoing links and a
 * server bootstrap for incoming ones, both on NIO socket factories. initTransport must run first,
 * because it creates the URI, factories and bootstraps that newClient, startTransport and
 * stopTransport use. Outgoing pipelines encode batches and decode acks, which go to a
 * MessageBatchAckReceiver for this network. Incoming pipelines do the reverse and share one
 * ServerHandler. An SSL handler is added only when the matching SSL context is set.
 */
package com.talvevik.batchnetwork.netty;

import com.talvevik.batchnetwork.BatchNetwork;
import com.talvevik.batchnetwork.MessageBatchAckDecoder;
import com.talvevik.batchnetwork.MessageBatchAckEncoder;
import com.talvevik.batchnetwork.MessageBatchAckReceiver;
import com.talvevik.batchnetwork.MessageBatchDecoder;
import com.talvevik.batchnetwork.MessageBatchEncoder;
import com.talvevik.batchnetwork.MyThreadFactory;
import com.talvevik.batchnetwork.TransportClient;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

public class NettyBatchNetwork extends BatchNetwork {
  private ChannelFactory clientFactory;
  private ClientBootstrap clientBootstrap;
  private ChannelFactory serverFactory;
  private ServerBootstrap serverBootstrap;
  /**
   * Listening channel bound by startTransport; null until then.
   */
  private Channel channel;
  private ServerHandler serverHandler;
  private URI uri;



  @Override
  protected void initTransport(String protocol, String address) throws Exception {
    // Only the port of this URI is read afterwards, by startTransport.
    uri = new URI(protocol, null, address, port, null, null, null);
    int maxWorkers = getMaxWorkers();
    // A positive maxWorkers caps the NIO worker count; zero or less keeps Netty's default.
    if (maxWorkers > 0) {
      clientFactory = new NioClientSocketChannelFactory(
          Executors.newCachedThreadPool(new MyThreadFactory("NettyBatchNetworkClientBoss", true)),
          Executors.newCachedThreadPool(new MyThreadFactory("NettyBatchNetworkClientWorker", true)),
          maxWorkers);
    } else {
      clientFactory = new NioClientSocketChannelFactory(
          Executors.newCachedThreadPool(new MyThreadFactory("NettyBatchNetworkClientBoss", true)),
          Executors.newCachedThreadPool(new MyThreadFactory("NettyBatchNetworkClientWorker", true)));
    }
    if (maxWorkers > 0) {
      serverFactory = new NioServerSocketChannelFactory(
          Executors.newCachedThreadPool(new MyThreadFactory("NettyBatchNetworkServerBoss", true)),
          Executors.newCachedThreadPool(new MyThreadFactory("NettyBatchNetworkServerWorker", true)),
          maxWorkers);
    } else {
      serverFactory = new NioServerSocketChannelFactory(
          Executors.newCachedThreadPool(new MyThreadFactory("NettyBatchNetworkServerBoss", true)),
          Executors.newCachedThreadPool(new MyThreadFactory("NettyBatchNetworkServerWorker", true)));
    }

    clientBootstrap = new ClientBootstrap(clientFactory);

    // Client channels turn off Nagle's algorithm so that small batches go out at once, and use the
    // network's buffer sizes and TCP keepalive.
    clientBootstrap.setOption("tcpNoDelay", Boolean.TRUE);
    clientBootstrap.setOption("sendBufferSize", sendBufferSize);
    clientBootstrap.setOption("receiveBufferSize", receiveBufferSize);
    clientBootstrap.setOption("keepAlive", Boolean.TRUE);

    // Each new client channel gets a fresh pipeline, and with SSL its own engine, since an
    // SSLEngine holds the state of a single session.
    clientBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
      public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        if (getClientSslContext() != null) {
          SSLEngine engine = getClientSslContext().createSSLEngine();
          engine.setUseClientMode(true);
          pipeline.addLast("ssl", new SslHandler(engine));
        }

        pipeline.addLast("encoder", new MessageBatchEncoder());
        // Decoded acks flow up to the receiver, while written batches pass the encoder and then
        // the SSL handler when there is one.
        pipeline.addLast("decoder", new MessageBatchAckDecoder());
        pipeline.addLast("handler", new MessageBatchAckReceiver(NettyBatchNetwork.this));
        return pipeline;
      }
    });

    serverBootstrap = new ServerBootstrap(serverFactory);

    // The "child." prefix applies these options to accepted channels, not to the listening socket.
    serverBootstrap.setOption("child.tcpNoDelay", Boolean.TRUE);
    serverBootstrap.setOption("child.sendBufferSize", sendBufferSize);
    serverBootstrap.setOption("child.receiveBufferSize", receiveBufferSize);

    serverBootstrap.setOption("child.keepAlive", Boolean.TRUE);

    // One handler instance serves every accepted channel and keeps their receivers in a single
    // map.
    serverHandler = new ServerHandler(this);

    serverBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
      public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        if (getServerSslContext() != null) {
          SSLEngine engine = getServerSslContext().createSSLEngine();
          // Server mode; ServerHandler starts the handshake once the channel connects.
          engine.setUseClientMode(false);
          pipeline.addLast("ssl", new SslHandler(engine));
        }

        pipeline.addLast("encoder", new MessageBatchAckEncoder());
        pipeline.addLast("decoder", new MessageBatchDecoder());
        pipeline.addLast("handler", serverHandler);
        return pipeline;
      }
    });
  }

  @Override
  protected TransportClient newClient() {
    return new NettyTransportClient(clientBootstrap);
  }

  @Override
  protected void startTransport() {
    // Binds on the wildcard address at the URI's port, so the host given to initTransport plays no
    // part in binding.
    channel = serverBootstrap.bind(new InetSocketAddress(uri.getPort()));
  }

  @Override
  protected void stopTransport() throws Exception {
    if (channel != null) {
      // Waits until the listening channel has closed before releasing the client factory's
      // threads.
      channel.close().awaitUninterruptibly();
      clientFactory.releaseExternalResources();
    }
    // Closes every receiver still held for an accepted channel.
    serverHandler.close();
  }
}
