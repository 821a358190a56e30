package com.talvevik.batchnetwork.hawtdispatch;

import com.talvevik.batchnetwork.BatchNetwork;
import com.talvevik.batchnetwork.MessageBatch;
import com.talvevik.batchnetwork.MessageReceiver;
import com.talvevik.batchnetwork.MyThreadFactory;
import com.talvevik.batchnetwork.TransportClient;

import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.transport.DefaultTransportListener;
import org.fusesource.hawtdispatch.transport.SslTransportServer;
import org.fusesource.hawtdispatch.transport.TcpTransportServer;
import org.fusesource.hawtdispatch.transport.Transport;
import org.fusesource.hawtdispatch.transport.TransportServerListener;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * HawtDispatch network: one HawtDispatchTransportClient per remote server, and one listener
 * whose accepted links each get their own MessageReceiver.
 */
public class HawtDispatchBatchNetwork extends BatchNetwork {
  public static final Logger logmon = Debug.getLogger(HawtDispatchBatchNetwork.class.getName());

  private ExecutorService blockingExecutor;
  /**
   * clientCount is guarded by the synchronized newClient. linkCount changes only in accept, on
   * serverQueue.
   */
  private int clientCount;
  private int linkCount;
  private URI uri;
  private DispatchQueue serverQueue;
  private TcpTransportServer transportServer;
  /** The accepted links and their receivers, which end with the link or the transport. */
  private Map<Transport, MessageReceiver> links = new ConcurrentHashMap<Transport, MessageReceiver>();

  public ExecutorService getBlockingExecutor() {
    return blockingExecutor;
  }

  @Override
  protected void initTransport(String protocol, String address) throws Exception {
    // Made with the network, since a client can be made before start.
    blockingExecutor = Executors.newCachedThreadPool(new MyThreadFactory("HawtDispatchBatchNetwork", true));
    // port is the network's listening port, set in BatchNetwork.
    uri = new URI(protocol, null, address, port, null, null, null);
    // The first use of Dispatch starts its threads in the caller's thread group: here, not in the
    // AgentServer's, whose threads AgentServer.stop waits for.
    serverQueue = Dispatch.createQueue("server");
  }

  @Override
  protected synchronized TransportClient newClient() {
    // Clients are numbered from 0 in the order they are made.
    return new HawtDispatchTransportClient(this, clientCount++);
  }

  @Override
  protected void startTransport() throws Exception {
    // A secure protocol, as BatchNetwork.init reads it, made the SSL contexts.
    if (getServerSslContext() != null) {
      SslTransportServer sslServer = new SslTransportServer(uri);
      sslServer.setSSLContext(getServerSslContext());
      // Without key managers, start would replace the context with the default one.
      sslServer.setKeyManagers(getKeyManagerFactory().getKeyManagers());
      sslServer.setTrustManagers(getTrustManagerFactory().getTrustManagers());
      if (getClientAuth() != null) {
        sslServer.setClientAuth(getClientAuth());
      }
      transportServer = sslServer;
    } else {
      transportServer = new TcpTransportServer(uri);
    }
    transportServer.setReceiveBufferSize(getReceiveBufferSize());
    transportServer.setSendBufferSize(getSendBufferSize());
    // accept runs on serverQueue, one accepted link at a time.
    transportServer.setDispatchQueue(serverQueue);
    transportServer.setBlockingExecutor(blockingExecutor);
    transportServer.setTransportServerListener(new TransportServerListener() {
      public void onAccept(Transport transport) throws Exception {
        accept(transport);
      }

      public void onAcceptError(Exception error) {
        if (logmon.isLoggable(BasicLevel.WARN))
          logmon.log(BasicLevel.WARN, "Accept error", error);
      }
    });
    // The start is not awaited; Dispatch.NOOP ignores its completion.
    transportServer.start(Dispatch.NOOP);
  }

  /**
   * Gives an accepted link its codec, its queue and its own MessageReceiver, then starts it.
   */
  private void accept(final Transport transport) throws Exception {
    // Each link gets its own queue, so a slow receiver does not hold up the other links.
    DispatchQueue queue = Dispatch.createQueue("link-" + linkCount++);
    final MessageReceiver receiver = new MessageReceiver(this);
    final HawtDispatchTransportServer server = new HawtDispatchTransportServer(transport, queue);
    // The receiver gets its server before it is registered or any read is possible.
    receiver.setServer(server);
    receiver.setRemoteAddress((InetSocketAddress) transport.getRemoteAddress());
    // The link is registered before it starts, so its first failure always finds it here.
    links.put(transport, receiver);

    // The codec and queue must be set before start.
    transport.setProtocolCodec(new BatchNetworkServerCodec());
    transport.setDispatchQueue(queue);
    transport.setTransportListener(new DefaultTransportListener() {
      @Override
      public void onTransportConnected() {
        // Reading starts only once the link is connected.
        transport.resumeRead();
      }

      @Override
      public void onTransportCommand(Object command) {
        receiver.receive((MessageBatch) command);
      }

      @Override
      public void onRefill() {
        // Acks refused by a full transport go now.
        server.drain();
      }

      @Override
      public void onTransportFailure(IOException error) {
        // The link ends at its first failure; its receiver closes once it has taken the error.
        if (links.remove(transport) != null) {
          receiver.receive(error);
          receiver.close();
        }
      }
    });
    transport.start(Dispatch.NOOP);
  }

  @Override
  protected void stopTransport() throws Exception {
    if (transportServer != null) {
      transportServer.stop(Dispatch.NOOP);
    }
    // The iteration is weakly consistent, so links that fail and are removed meanwhile cause no
    // error.
    for (final Map.Entry<Transport, MessageReceiver> link : links.entrySet()) {
      // The receiver closes once its link has stopped, after which no failure of it comes.
      link.getKey().stop(new Task() {
        public void run() {
          link.getValue().close();
        }
      });
    }
  }
}
