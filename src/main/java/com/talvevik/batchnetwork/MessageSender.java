package com.talvevik.batchnetwork;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Message;
import fr.dyade.aaa.agent.ServerDesc;
import fr.dyade.aaa.common.Debug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Sends the messages bound to one remote server in batches, through its TransportClient. Every
 * state change runs on the client's queue, one at a time. Persistent messages stay in the send
 * window until acknowledged, and are sent again after a reconnection; while the window is over
 * its max, further batches wait in a swap queue on disk.
 */
public class MessageSender implements TransportClientListener, MessageSenderMBean {
  public static final Logger logmon = Debug.getLogger(MessageSender.class.getName());

  /** Delay before a new connection attempt, in milliseconds. */
  public static final long RECONNECT_DELAY = 1000;

  private ServerDesc serverDesc;
  private BatchNetwork network;
  private TransportClient client;

  /** Messages posted and not yet validated. */
  private List<Message> posted = new ArrayList<Message>();
  /** Messages ready to send, in order. */
  private LinkedList<Message> ready = new LinkedList<Message>();
  /** Persistent messages sent and not yet acknowledged, in the order they were sent. */
  private LinkedHashMap<MessageId, Message> unacked = new LinkedHashMap<MessageId, Message>();
  /** Batches waiting on disk while the window is full; made on first use. */
  private MessageBatchSwapQueue swapQueue;

  /** Encoded size of the messages sent and not yet acknowledged (or written, if transient). */
  private int windowSize;
  /**
   * These three flags change only on the client's queue. connecting keeps a second connect from
   * starting while one is pending.
   */
  private boolean connected;
  private boolean connecting;
  private boolean closed;

  /**
   * A task run on the client's queue; an error is logged, since nothing waits for it.
   */
  abstract class Task implements Runnable {
    public void run() {
      try {
        doRun();
      } catch (Exception exc) {
        if (logmon.isLoggable(BasicLevel.ERROR))
          logmon.log(BasicLevel.ERROR, "MessageSender to " + serverDesc.getServerId(), exc);
      }
    }

    abstract void doRun() throws Exception;
  }

  public MessageSender(ServerDesc serverDesc, BatchNetwork network, TransportClient client) {
    this.serverDesc = serverDesc;
    this.network = network;
    this.client = client;
    client.setTransportClientListener(this);
  }

  public ServerDesc getServerDesc() {
    return serverDesc;
  }

  public int getWindowSize() {
    return windowSize;
  }

  public int getOverflowedBatchCount() {
    return client.getOverflowedBatchCount();
  }

  /**
   * Connects to the remote server, unless connected or connecting already.
   */
  public void start() {
    client.execute(new Task() {
      void doRun() {
        connect();
      }
    });
  }

  private void connect() {
    if (closed || connected || connecting) return;
    connecting = true;
    try {
      client.connect(network.getProtocol(), serverDesc.getHostname(), serverDesc.getPort(), new TransportCallback() {
        public void done() {
          client.execute(new Task() {
            void doRun() throws Exception {
              // connecting is cleared before the closed check, so a link that completes after
              // close is never marked connected.
              connecting = false;
              if (closed) return;
              connected = true;
              if (logmon.isLoggable(BasicLevel.INFO))
                logmon.log(BasicLevel.INFO, "Connected to " + serverDesc.getServerId());
              // The receiver drops by stamp what it has already delivered, and acks it.
              List<Message> list = new ArrayList<Message>(unacked.values());
              // Unacked messages are sent again in batches of at most max, with resend set so the
              // window does not count them twice. With 250 messages and max 100, the batches are
              // 100, 100 and 50.
              int max = network.getMaxBatchSize();
              for (int i = 0; i < list.size(); i += max) {
                send(list.subList(i, Math.min(i + max, list.size())), true);
              }
              // flush then sends the swapped batches and the ready messages behind the resent
              // ones.
              flush();
            }
          });
        }

        public void failed(final Throwable error) {
          client.execute(new Task() {
            void doRun() {
              connecting = false;
              retry(error);
            }
          });
        }
      });
    } catch (Exception exc) {
      // A synchronous failure of client.connect takes the same retry path as an asynchronous one.
      connecting = false;
      retry(exc);
    }
  }

  /**
   * Connects again after RECONNECT_DELAY, unless closed. Runs on the client's queue.
   */
  private void retry(Throwable error) {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "No link to " + serverDesc.getServerId(), error);
    if (closed) return;
    client.execute(RECONNECT_DELAY, new Task() {
      void doRun() {
        connect();
      }
    });
  }

  public void onTransportFailure(final Throwable error) {
    client.execute(new Task() {
      void doRun() {
        // Only the first failure of a live link schedules a retry. While not connected, the
        // connect path retries on its own.
        if (! connected) return;
        connected = false;
        if (logmon.isLoggable(BasicLevel.WARN))
          logmon.log(BasicLevel.WARN, "Link to " + serverDesc.getServerId() + " lost: " + error);
        retry(error);
      }
    });
  }

  /**
   * Holds a persistent message of the last run until BatchNetwork.start validates the sender.
   * The host inserts them in no set order, and the receiver delivers only stamps above the last
   * one, so they are held in stamp order.
   */
  public void insert(final Message msg) {
    client.execute(new Task() {
      void doRun() {
        int i = posted.size();
        while (i > 0 && posted.get(i - 1).getStamp() > msg.getStamp()) i--;
        posted.add(i, msg);
      }
    });
  }

  /**
   * Holds the message until validate().
   */
  public void post(final Message msg) {
    client.execute(new Task() {
      void doRun() {
        posted.add(msg);
      }
    });
  }

  /**
   * This skips posted, so the message can go out ahead of messages still held for validate.
   */
  public void postAndValidate(final Message msg) {
    client.execute(new Task() {
      void doRun() throws Exception {
        ready.add(msg);
        flush();
      }
    });
  }

  /**
   * Makes every held message ready to send.
   */
  public void validate() {
    client.execute(new Task() {
      void doRun() throws Exception {
        ready.addAll(posted);
        posted.clear();
        flush();
      }
    });
  }

  /**
   * Sends what the window allows: the swapped batches first, then the ready messages. While the
   * window is over its max, or batches wait on disk, the ready messages go to the swap queue.
   */
  private void flush() throws Exception {
    if (closed) return;
    int max = network.getMaxSendWindowSize();
    // What is popped from or offered to the swap queue is committed at the end.
    boolean swapped = false;
    // The check comes before each send, so one batch can take the window over max. With max 1000,
    // window 900 and a batch of 400, the window reaches 1300, then swapped sends stop.
    while (connected && swapQueue != null && swapQueue.size() > 0 && windowSize <= max) {
      send(swapQueue.pop().getList(), false);
      swapped = true;
    }
    while (ready.size() > 0) {
      // Once anything waits on disk, new messages queue behind it, which keeps the send order.
      boolean swap = windowSize > max || (swapQueue != null && swapQueue.size() > 0);
      // While disconnected with room in the window, messages stay in ready.
      if (! swap && ! connected) break;
      List<Message> list = new ArrayList<Message>();
      while (ready.size() > 0 && list.size() < network.getMaxBatchSize()) {
        list.add(ready.removeFirst());
      }
      if (swap) {
        if (swapQueue == null)
          swapQueue = new MessageBatchSwapQueue("sender" + serverDesc.getServerId());
        swapQueue.offer(new MessageBatch(AgentServer.getServerId(), list));
        swapped = true;
      } else {
        send(list, false);
      }
    }
    // swapped is set only after swapQueue exists, so it is not null here.
    if (swapped) swapQueue.commit();
  }

  /**
   * Sends one batch. A resend is already counted in the window.
   */
  private void send(List<Message> list, boolean resend) throws Exception {
    int transientSize = 0;
    if (! resend) {
      for (Message msg : list) {
        int size = msg.getEncodedSize();
        // Both kinds enter the window. Persistent messages leave it on ack, transient ones when
        // their write ends.
        windowSize += size;
        if (msg.isPersistent()) {
          // The key is the destination and stamp; a second message with the same key replaces the
          // first.
          unacked.put(new MessageId(msg.getDest(), msg.getStamp()), msg);
        } else {
          transientSize += size;
        }
      }
    }
    final int written = transientSize;
    // A transient message leaves the window once its batch is written, or lost with its link.
    client.send(new MessageBatch(AgentServer.getServerId(), list), new TransportCallback() {
      public void done() {
        release();
      }

      public void failed(Throwable error) {
        release();
      }

      private void release() {
        // A batch of only persistent messages has nothing to release here.
        if (written == 0) return;
        // The window changes only on the client's queue, so the release goes through it.
        client.execute(new Task() {
          void doRun() throws Exception {
            windowSize -= written;
            flush();
          }
        });
      }
    });
  }

  /**
   * Deletes the acknowledged messages, then commits and goes on sending.
   */
  public void ack(final MessageBatchAck batchAck) {
    client.execute(new Task() {
      void doRun() throws Exception {
        for (MessageId msgId : batchAck.getMessageIds()) {
          Message msg = unacked.remove(msgId);
          // Ids that are unknown or already acknowledged are ignored and change nothing.
          if (msg != null) {
            windowSize -= msg.getEncodedSize();
            network.deleteMessage(msg);
          }
        }
        // Sending resumes only once the deletions are committed.
        network.commit(new Task() {
          void doRun() throws Exception {
            flush();
          }
        });
      }
    });
  }

  /**
   * Stops sending and retrying, then closes the client, which runs onComplete, and the swap
   * queue.
   */
  public void close(final Runnable onComplete) {
    client.execute(new Task() {
      void doRun() throws Exception {
        // closed is set first, so queued flushes, connects and retries that run later do nothing.
        closed = true;
        connected = false;
        client.close(onComplete);
        if (swapQueue != null)
          swapQueue.close();
      }
    });
  }
}
