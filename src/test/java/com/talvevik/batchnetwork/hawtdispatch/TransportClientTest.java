/*
 * Drives a HawtDispatchTransportClient against plain sockets through the life of one link. A peer
 * that accepts and never reads lets the backlog overflow. Resetting that link must fail each
 * overflowed batch and report the link failure, and a send with no link fails at once. After
 * reconnecting to a reader a send is done. Callbacks and listener events go, in order, as strings
 * into events, and every client call goes through onQueue, which runs it on the client's own queue
 * and waits.
 */
package com.talvevik.batchnetwork.hawtdispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvevik.batchnetwork.FramingTest;
import com.talvevik.batchnetwork.MessageBatch;
import com.talvevik.batchnetwork.MessageSender;
import com.talvevik.batchnetwork.TransportCallback;
import com.talvevik.batchnetwork.TransportClientListener;

import fr.dyade.aaa.agent.ServerDesc;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A link lost while its backlog is full fails the queued batches, and the next link sends.
 */
public class TransportClientTest {
  /**
   * Filled from the client's threads and read by the test with poll timeouts, so a missing event
   * shows up as null in an assertion.
   */
  final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
  HawtDispatchTransportClient client;

  TransportCallback callback(final String name) {
    return new TransportCallback() {
      public void done() { events.add(name + " done"); }
      public void failed(Throwable error) { events.add(name + " failed"); }
    };
  }

  /** Runs the call on the client's queue and returns its result. */
  <T> T onQueue(final Callable<T> call) throws Exception {
    // Holds either the call's result or its exception; the call's result must not be null, because
    // the queue refuses null.
    final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
    client.execute(new Runnable() {
      public void run() {
        try {
          result.add(call.call());
        } catch (Exception exc) {
          result.add(exc);
        }
      }
    });
    // A call that has not run within 10 seconds yields null.
    Object value = result.poll(10, TimeUnit.SECONDS);
    if (value instanceof Exception) throw (Exception) value;
    return (T) value;
  }

  void send(final MessageBatch batch, final String name) throws Exception {
    onQueue(new Callable<Object>() {
      public Object call() {
        client.send(batch, callback(name));
        // Returns a non-null value because LinkedBlockingQueue does not accept null.
        return "";
      }
    });
  }

  @Test
  public void failureWhileFullFailsTheBacklogAndTheNextLinkSends() throws Exception {
    client = new HawtDispatchTransportClient(new HawtDispatchBatchNetwork() {
      {
        // Small socket buffers fill after fewer sends, so the backlog starts to grow sooner.
        sendBufferSize = 32 * 1024;
        receiveBufferSize = 32 * 1024;
      }
    }, 0);
    // Accepts connections but nobody ever reads from them.
    final ServerSocket deaf = new ServerSocket(0);
    client.setTransportClientListener(new TransportClientListener() {
      public ServerDesc getServerDesc() {
        return new ServerDesc((short) 1, "S1", "localhost", deaf.getLocalPort());
      }
      public void onTransportFailure(Throwable error) {
        events.add("link failed");
      }
    });
    client.connect("tcp", "localhost", deaf.getLocalPort(), callback("connect"));
    // The accepted socket is kept so the test can reset the link later.
    Socket accepted = deaf.accept();
    assertEquals("connect done", events.poll(10, TimeUnit.SECONDS));

    // The peer reads nothing, so the transport refuses offers and the backlog grows.
    MessageBatch batch = FramingTest.batch();
    Callable<Integer> overflowed = new Callable<Integer>() {
      public Integer call() {
        return client.getOverflowedBatchCount();
      }
    };
    int sent = 0;
    // Each onQueue waits for the client's queue, so the count is read after every earlier send has
    // run; the loop gives up after 100000 sends.
    while (onQueue(overflowed) < 3) {
      send(batch, "batch");
      assertTrue(++sent < 100000);
    }
    // The number of overflowed batches, each of which should get exactly one failed callback.
    int queued = onQueue(overflowed);
    // Drops the events of earlier sends, so the polls below see only what the reset causes.
    events.clear();

    // A linger time of 0 makes close reset the connection instead of closing it in order.
    accepted.setSoLinger(true, 0);
    accepted.close();
    deaf.close();
    for (int i = 0; i < queued; i++) {
      assertEquals("batch failed", events.poll(10, TimeUnit.SECONDS));
    }
    // The link failure is reported only after every queued batch has failed.
    assertEquals("link failed", events.poll(10, TimeUnit.SECONDS));
    // The link may report its failure again; the sender waits this long before connecting.
    Thread.sleep(MessageSender.RECONNECT_DELAY);
    events.clear();
    // Sent with no link up, so it is expected to fail at once.
    send(batch, "unlinked");
    assertEquals("unlinked failed", events.poll(10, TimeUnit.SECONDS));

    final ServerSocket reader = new ServerSocket(0);
    client.connect("tcp", "localhost", reader.getLocalPort(), callback("reconnect"));
    final InputStream in = reader.accept().getInputStream();
    // Reads and discards all data so sends are not held back; as a daemon it does not keep the JVM
    // alive.
    Thread drain = new Thread() {
      public void run() {
        try {
          while (in.read(new byte[4096]) >= 0);
        } catch (Exception exc) {}
      }
    };
    drain.setDaemon(true);
    drain.start();
    assertEquals("reconnect done", events.poll(10, TimeUnit.SECONDS));
    send(batch, "relinked");
    assertEquals("relinked done", events.poll(10, TimeUnit.SECONDS));
    // close takes a Runnable to run when it has finished; this one does nothing.
    client.close(new Runnable() {
      public void run() {}
    });
    reader.close();
  }
}
