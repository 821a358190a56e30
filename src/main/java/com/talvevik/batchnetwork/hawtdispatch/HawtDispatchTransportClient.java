/*
 * Sends message batches to one remote server over a HawtDispatch TCP or SSL transport whose events
 * all run on this client's own dispatch queue. connect builds the transport from the URI scheme.
 * Once it connects, onConnectionEstablished swaps in a listener that passes acks to the network,
 * refills to drainOverflow and failures to handleConnectionFailure. send hands a batch to the
 * transport when it accepts it and otherwise parks it in the overflow list, which drainOverflow
 * empties in order. setTransportClientListener must be called before connect, because every
 * listener callback logs through it.
 */
package com.talvevik.batchnetwork.hawtdispatch;

import com.talvevik.batchnetwork.MessageBatch;
import com.talvevik.batchnetwork.MessageBatchAck;
import com.talvevik.batchnetwork.MyThreadFactory;
import com.talvevik.batchnetwork.TransportCallback;
import com.talvevik.batchnetwork.TransportClient;
import com.talvevik.batchnetwork.TransportClientListener;

import fr.dyade.aaa.common.Debug;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.Task;
import org.fusesource.hawtdispatch.transport.DefaultTransportListener;
import org.fusesource.hawtdispatch.transport.SslTransport;
import org.fusesource.hawtdispatch.transport.TcpTransport;
import org.fusesource.hawtdispatch.transport.Transport;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class HawtDispatchTransportClient implements TransportClient {
  public static final Logger logmon = Debug.getLogger(HawtDispatchTransportClient.class.getName());

	private HawtDispatchBatchNetwork network;
	private Transport transport;
	private DispatchQueue queue;
	/**
	 * Goes true on the first refused offer and stays true until drainOverflow empties the backlog,
	 * or a failure drops it.
	 * While it is true, new batches queue behind the older ones, which keeps the send order.
	 */
	private boolean overflowed;
	/**
	 * Batches the transport refused, oldest first, each with its callback; those callbacks run
	 * only when drainOverflow gets the batch accepted or handleConnectionFailure drops it.
	 */
	private LinkedList<OverflowedBatch> overflow;
	/**
	 * Set by close, after which handleConnectionFailure returns before touching the transport or
	 * telling the listener.
	 */
	private boolean disconnected;
	private TransportClientListener transportClientListener;
	/**
	 * Two-thread pool given to the TCP transport for its blocking work; close shuts it down.
	 */
	private ExecutorService blockingExecutor;

	public HawtDispatchTransportClient(HawtDispatchBatchNetwork network, int index) {
		this.network = network;
		disconnected = false;
		overflow = new LinkedList<OverflowedBatch>();
		// Each client gets its own serial queue named from its index, for example index 3 gives
		// "client-3"; the transport's listener callbacks all run on it.
		queue = Dispatch.createQueue("client-" + index);
    blockingExecutor = Executors.newFixedThreadPool(2, new MyThreadFactory("HawtDispatchTransportClient", true));
	}

  @Override
  public int getOverflowedBatchCount() {
    // Number of batches still waiting for the transport to accept them; the list is not
    // synchronized, so a read from another thread is only a snapshot.
    return overflow.size();
  }

	private Transport createTcpTransport(URI uri) throws Exception {
    TcpTransport tcp = new TcpTransport();
    tcp.setBlockingExecutor(blockingExecutor);
    tcp.setProtocolCodec(new BatchNetworkClientCodec());

    tcp.setReceiveBufferSize(network.getReceiveBufferSize());
    tcp.setSendBufferSize(network.getSendBufferSize());

    // Only records the target; the connection is made when connect starts the transport.
    tcp.connecting(uri, null);

    return tcp;
	}

  private Transport createSslTransport(URI uri) throws Exception {
    SslTransport sslt = new SslTransport();
    
    sslt.setBlockingExecutor(network.getBlockingExecutor());
    sslt.setProtocolCodec(new BatchNetworkClientCodec());
    
    sslt.setReceiveBufferSize(network.getReceiveBufferSize());
    sslt.setSendBufferSize(network.getSendBufferSize());
    
    sslt.setSSLContext(network.getClientSslContext());
    
    String clientAuth = network.getClientAuth();
    // A client-auth mode is set only when the network supplies one; otherwise the transport keeps
    // its own setting.
    if (clientAuth != null) {
      sslt.setClientAuth(clientAuth);
    }
    
    sslt.connecting(uri, null);

    return sslt;
  }

  @Override
  public void connect(String protocol, String host, int port, final TransportCallback callback) throws Exception {
    URI uri = new URI(protocol, null, host, port, null, null, null);
    String scheme = uri.getScheme();

    // "tls", "ssl" and any scheme starting with "tlsv" or "sslv" (such as "tlsv1.2") get an SSL
    // transport, "tcp" a plain one, and anything else is rejected before a transport is built.
    if (scheme.equals("tls")) {
      transport = createSslTransport(uri); 
    } else if (scheme.startsWith("tlsv")) {
      transport = createSslTransport(uri); 
    } else if (scheme.equals("ssl")) {
      transport = createSslTransport(uri); 
    } else if (scheme.startsWith("sslv")) {
      transport = createSslTransport(uri); 
    } else if (scheme.equals("tcp")) {
      transport = createTcpTransport(uri);
    } else {
      throw new Exception("Protocol not supported: " + scheme);
    }
    
    // Set before start so that every listener callback runs on this client's queue.
    transport.setDispatchQueue(queue);

    // This listener covers only the connect attempt; on success onConnectionEstablished replaces
    // it.
    transport.setTransportListener(new DefaultTransportListener() {
      @Override
      public void onTransportConnected() {
        if (logmon.isLoggable(BasicLevel.DEBUG))
          logmon.log(BasicLevel.DEBUG, "Connected to " + transportClientListener.getServerDesc().getServerName());
        onConnectionEstablished(transport);
        callback.done();
      }
      @Override
      public void onTransportFailure(final IOException exc) {
        if (logmon.isLoggable(BasicLevel.DEBUG))
          logmon.log(BasicLevel.DEBUG, "Failed to connect to " + transportClientListener.getServerDesc().getServerName());
        // A failed connect stops the transport and is reported only to the callback, not to the
        // client listener.
        if (! transport.isClosed()) {
          transport.stop(Dispatch.NOOP);
        }
        callback.failed(exc);
      }
    });
    transport.start(Dispatch.NOOP);
  }

	/**
	 * Runs the task on the client queue after the delay, in series with the transport's events.
	 */
	public void execute(long millis, Runnable run) {
		queue.executeAfter(millis, TimeUnit.MILLISECONDS, run);
	}

  public void execute(Runnable run) {
    queue.execute(run);
  }

	public void send(MessageBatch batch, TransportCallback callback) {
		// With no transport the callback fails at once. A refused offer, or any batch still
		// parked, parks this one too. Otherwise the callback completes as soon as the transport
		// accepts the batch, not when the server acks it.
		if (transport == null) {
			// The link is lost, and the listener is about to hear of it.
			callback.failed(new IOException("Not connected"));
		} else if (overflowed || ! transport.offer(batch)) {
			overflowed = true;
			overflow.addLast(new OverflowedBatch(batch, callback));
		} else {
		  callback.done();
		}
	}
	
	// *** Not thread safe
	// methods should be executed on the client queue
	private void onConnectionEstablished(final Transport transport) {
		// Reading starts only once connected, so acks from the server can begin to arrive.
		transport.resumeRead();
		
		transport.setTransportListener(new DefaultTransportListener() {
			@Override
			public void onTransportCommand(Object value) {
			  // Every inbound command is cast to an ack decoded by the client codec and handed to
			  // the network's ackBatch.
			  MessageBatchAck messageBatchAck = (MessageBatchAck) value;
				network.ackBatch(messageBatchAck);
			}
			@Override
			public void onRefill() {
				// The transport signals refill when it can take more writes, which is when parked
				// batches are retried.
				drainOverflow();
			}
			@Override
			public void onTransportFailure(IOException exc) {
				// Reading stops before the failure is handled, so no more commands arrive on the
				// dropped link.
				transport.suspendRead();
				handleConnectionFailure(exc);
			}
		});
	}

	// *** Not thread safe
	// methods should be executed on the client queue
	void handleConnectionFailure(final IOException exc) {
	  if (logmon.isLoggable(BasicLevel.WARN))
	    logmon.log(BasicLevel.WARN, "Connection failure to: " + transportClientListener.getServerDesc().getServerName());
	  
		// After close, failures are only logged; the listener hears nothing.
		if (disconnected) return;
		final Transport t = transport;
		// Clearing the field first makes send fail new batches and drainOverflow return at once.
		transport = null;
		
		// Queued batches are dropped, and their callbacks fail.
		for (OverflowedBatch ob : overflow) {
			if (ob.callback != null) ob.callback.failed(exc);
		}
		overflow.clear();
		overflowed = false;
		// The listener is told only after the old transport has stopped, or at once when there was
		// none.
		if (t != null) {
			t.stop(new Task() {
				@Override
				public void run() {
					transportClientListener.onTransportFailure(exc);
				}
			});
		} else {
		  transportClientListener.onTransportFailure(exc);
		}
	}

	public void close(Runnable onComplete) {
	  if (logmon.isLoggable(BasicLevel.INFO))
	    logmon.log(BasicLevel.INFO, "Close connection to: " + transportClientListener.getServerDesc().getServerName());
	  
		// Set first, so any failure handled after this point is ignored.
		disconnected = true;
    blockingExecutor.shutdown();
		if (transport != null) {
			// onComplete runs when the transport has stopped, or right away when there is no
			// transport.
			transport.stop(onComplete);
		} else {
			onComplete.run();
		}
	}
	
	public void setTransportClientListener(TransportClientListener transportClientListener) {
	  this.transportClientListener = transportClientListener;
	}
	
	// *** must be executed on the client queue
	private void drainOverflow() {
		// Checks that the call is on the client queue, which is what guards the unsynchronized
		// list.
		queue.assertExecuting();
		if (! overflowed || transport == null) return;
		OverflowedBatch ob;
		// Peeking before the offer keeps a refused batch at the head. For example, with three
		// batches parked and room for two, the third stays first and overflowed stays true until
		// the next refill.
		while ((ob = overflow.peek()) != null) {
			if (!transport.offer(ob.batch)) {
				return;
			}
			overflow.removeFirst();
			if (ob.callback != null) {
				ob.callback.done();
			}
		}
		overflowed = false;
	}
	
  /**
   * A parked batch with the callback to run once it is accepted or dropped; a null callback is
   * skipped.
   */
  class OverflowedBatch {
		MessageBatch batch;
		TransportCallback callback;
		public OverflowedBatch(MessageBatch batch, TransportCallback callback) {
			this.batch = batch;
			this.callback = callback;
		}
	}
}
