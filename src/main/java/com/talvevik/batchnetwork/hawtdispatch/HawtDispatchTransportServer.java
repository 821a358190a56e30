package com.talvevik.batchnetwork.hawtdispatch;

import com.talvevik.batchnetwork.MessageBatchAck;
import com.talvevik.batchnetwork.TransportServer;

import java.util.LinkedList;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.hawtdispatch.transport.Transport;

/**
 * Server end of one accepted HawtDispatch link, used by a MessageReceiver to send acks and to
 * throttle reading. Every call runs on the transport's queue.
 */
public class HawtDispatchTransportServer implements TransportServer {
  private Transport transport;
  private DispatchQueue queue;
  /** Acks refused by a full transport, sent again on refill. */
  private LinkedList<MessageBatchAck> pending = new LinkedList<MessageBatchAck>();

  public HawtDispatchTransportServer(Transport transport, DispatchQueue queue) {
    this.transport = transport;
    this.queue = queue;
  }

  @Override
  public void suspend() {
    // Every call goes through the queue, so transport and pending are touched on one thread only.
    queue.execute(new Runnable() {
      public void run() {
        transport.suspendRead();
      }
    });
  }

  @Override
  public void resume() {
    queue.execute(new Runnable() {
      public void run() {
        transport.resumeRead();
      }
    });
  }

  @Override
  public void close() {
    queue.execute(new Runnable() {
      public void run() {
        transport.stop(Dispatch.NOOP);
      }
    });
  }

  @Override
  public void send(final MessageBatchAck ack) {
    queue.execute(new Runnable() {
      public void run() {
        // Acks are queued before the offer, which keeps them in sending order behind any refused
        // ones.
        pending.addLast(ack);
        drain();
      }
    });
  }

  /**
   * Offers the pending acks in order, until the transport is full. Runs on the queue.
   */
  void drain() {
    // A refused ack stays at the head; the link's onRefill calls drain again.
    while (pending.size() > 0 && transport.offer(pending.peek())) {
      pending.removeFirst();
    }
  }
}
