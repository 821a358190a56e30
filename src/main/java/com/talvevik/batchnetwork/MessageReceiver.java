/*
 * Receives message batches for one incoming transport connection and hands them to BatchNetwork on
 * a single worker thread. Calls to receive only enqueue commands; ReceiverExecutor drains them,
 * groups batches, delivers each group with network.receive and acks its persistent messages
 * through the TransportServer. It also keeps a flow-control window over callback notifications,
 * suspending the server above the maximum and resuming it below half of it. Releases come back as
 * commands, so all window changes happen on the worker thread.
 */
package com.talvevik.batchnetwork;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Callback;
import fr.dyade.aaa.agent.CallbackNotification;
import fr.dyade.aaa.agent.CountDownCallback;
import fr.dyade.aaa.agent.Message;
import fr.dyade.aaa.common.Debug;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MessageReceiver implements MessageReceiverMBean {
  public static final Logger logger = Debug.getLogger(MessageReceiver.class.getName());

  /** Associated BatchNetwork */
  private BatchNetwork network;
  /** Commands input queue */
  private ConcurrentLinkedQueue<Command> qin;
  /** The receiver thread executor */
  private ReceiverExecutor receiveExecutor;
  /** The max receive network window size */
  private int maxProducerWindowSize;
  /** The min receive network window size */
  private int minProducerWindowSize;

  /**
   * Single-threaded, so runs of ReceiverExecutor never overlap.
   */
  private ExecutorService executor;

  /** The server end of the link */
  private TransportServer server;

  /** The remote address of the transport connection */
  private InetSocketAddress remoteAddress;

  /**
   * windowSize is the summed size of callback notifications not yet released, and overflowed is
   * true between a suspend and the matching resume.
   */
  private boolean overflowed;
  private int windowSize;
  private int receivedMessageCount;

  /**
   * One unit of work for the executor; the constructor used decides which payload field is set,
   * and the others stay null or 0.
   */
  static class Command {
    public final static int RECEIVE = 1;
    public final static int EXCEPTION = 2;
    public final static int FLOW_CONTROL = 3;

    private int code;
    private MessageBatch messageBatch;
    private Throwable error;
    private int msgSize;

    public Command(int code) {
      this.code = code;
    }

    public Command(int code, MessageBatch messageBatch) {
      this.code = code;
      this.messageBatch = messageBatch;
    }

    public Command(int code, Throwable error) {
      this.code = code;
      this.error = error;
    }

    public Command(int code, int msgSize) {
      this.code = code;
      this.msgSize = msgSize;
    }

    public int getCode() {
      return code;
    }

    public MessageBatch getMessageBatch() {
      return messageBatch;
    }

    public Throwable getError() {
      return error;
    }

    public int getMsgSize() {
      return msgSize;
    }

    @Override
    public String toString() {
      return "Command [code=" + code + ", messageBatch=" + messageBatch + ", error=" + error + ", msgSize=" + msgSize + "]";
    }
  }

  /** Input executor */
  class ReceiverExecutor implements Runnable {
    /** True when the thread is running. */
    private boolean running;

    /**
     * Batches collected since the last delivery, handed to network.receive as one group and then
     * cleared.
     */
    private List<MessageBatch> serialBatches;

    ReceiverExecutor() {
      serialBatches = new ArrayList<MessageBatch>(network.getMaxSerialBatches());
    }

    public int getSerialBatchCount() {
      return serialBatches.size();
    }

    /**
     * Drains qin until it is empty and then stops; onCommand starts a new run when one is needed.
     */
    public void run() {
      try {
        while (true) {
          Command cmd = qin.poll();
          if (cmd == null) {
            // Queue drained: deliver what has been collected now instead of waiting for the group
            // to fill.
            if (serialBatches.size() > 0)
              receive(serialBatches);

            // Rechecking under the lock onCommand holds while offering closes a race: either this
            // poll sees the new command, or onCommand sees running false and schedules a new run.
            synchronized (qin) {
              cmd = qin.poll();
              if (cmd == null) {
                running = false;
                if (logger.isLoggable(BasicLevel.DEBUG))
                  logger.log(BasicLevel.DEBUG, ": stop polling and receiving");
                break;
              }
            }
          }

          switch (cmd.getCode()) {
          case Command.RECEIVE:
            serialBatches.add(cmd.getMessageBatch());
            break;
          case Command.EXCEPTION:
            close(cmd.getError());
            break;
          case Command.FLOW_CONTROL:
            flowControl(cmd.getMsgSize());
            break;
          default:
            if (logger.isLoggable(BasicLevel.ERROR))
              logger.log(BasicLevel.ERROR, "Unknown command: " + cmd.getCode());
          }

          // Delivers as soon as the group reaches the network's maximum batch size; e.g. with a
          // maximum of 10, the tenth RECEIVE triggers delivery without waiting for the queue to
          // drain.
          if (serialBatches.size() == network.getMaxBatchSize())
            receive(serialBatches);
        }
      } catch (Throwable error) {
        if (logger.isLoggable(BasicLevel.ERROR))
          logger.log(BasicLevel.ERROR, "NetworkReceiver", error);
        // The batches in hand are dropped, unacked, as after a receive error; a new run takes
        // the commands left, else the next command starts one.
        serialBatches.clear();
        synchronized (qin) {
          if (qin.isEmpty())
            running = false;
          else
            executor.execute(this);
        }
      }
    }

    /**
     * Delivers one group: counts its messages, registers flow-control callbacks, calls
     * network.receive and then acks the persistent messages back over the server.
     */
    private void receive(List<MessageBatch> serialBatches) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "Received: " + serialBatches);
      int msgCount = 0;
      for (MessageBatch msgBatch : serialBatches)
        msgCount += msgBatch.getList().size();
      receivedMessageCount += msgCount;

      List<MessageId> msgIdList = new ArrayList<>(msgCount);

      for (MessageBatch msgBatch : serialBatches) {
        List<Message> msgList = msgBatch.getList();
        List<Integer> msgSizeList = msgBatch.getSizeList();
        int index = 0;
        for (Message msg : msgList) {
          if (msg.isPersistent()) {
            // Only persistent messages are acked; others get no id in the ack.
            msgIdList.add(new MessageId(msg.getDest(), msg.getStamp()));
          }
          if (msg.getNot() instanceof CallbackNotification) {
            // getSizeList runs parallel to getList, so index picks this message's size.
            final int msgSize = msgSizeList.get(index);
            if (logger.isLoggable(BasicLevel.DEBUG))
              logger.log(BasicLevel.DEBUG, "Network input flow control: " + windowSize + '+' + msgSize);
            windowSize += msgSize;
            // Suspends once per overflow; e.g. with a maximum of 1000 and a window of 900, a
            // 200-byte notification raises it to 1100 and suspends the server.
            if (!overflowed && (windowSize > maxProducerWindowSize)) {
              if (logger.isLoggable(BasicLevel.DEBUG))
                logger.log(BasicLevel.DEBUG, "Network input flow control suspend: " + windowSize);
              overflowed = true;
              server.suspend();
            }
            // Whether the notification completes or fails, its size comes back as a FLOW_CONTROL
            // command, so the window is changed only on this executor thread.
            CountDownCallback countDownCallback = new CountDownCallback(new Callback() {
              @Override
              public void failed(List<Throwable> errors) {
                receiveExecutor.onCommand(new Command(Command.FLOW_CONTROL, msgSize));
              }

              @Override
              public void done() {
                receiveExecutor.onCommand(new Command(Command.FLOW_CONTROL, msgSize));
              }
            });
            CallbackNotification callbackNot = (CallbackNotification) msg.getNot();
            callbackNot.setCountDownCallback(countDownCallback);
          }
          index++;
        }
      }

      try {
        // The ack is sent only if delivery throws nothing; on an exception the group is logged,
        // left unacked and discarded.
        network.receive(serialBatches, msgCount);

        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "ack msgIdList=" + msgIdList);
        server.send(new MessageBatchAck(AgentServer.getServerId(), msgIdList));
      } catch (Exception exc) {
        if (logger.isLoggable(BasicLevel.ERROR))
          logger.log(BasicLevel.ERROR, "Receive error: " + exc.getMessage());
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "Receive error", exc);
      } finally {
        // The list passed in is the serialBatches field, so clearing it readies the field for the
        // next group.
        serialBatches.clear();
      }
    }

    private void close(Throwable error) {
      server.close();
    }

    private void flowControl(int msgSize) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "Network input flow control: " + windowSize + '-' + msgSize);
      windowSize -= msgSize;
      // Resumes only after a suspend and once the window drops below the minimum; in the example
      // above, callbacks must bring 1100 down below 500.
      if (overflowed && (windowSize < minProducerWindowSize)) {
        if (logger.isLoggable(BasicLevel.DEBUG))
          logger.log(BasicLevel.DEBUG, "Network input flow control resume: " + windowSize);
        server.resume();
        overflowed = false;
      }
    }

    public void onCommand(Command cmd) {
      if (logger.isLoggable(BasicLevel.DEBUG))
        logger.log(BasicLevel.DEBUG, "ReceiverExecutor.onCommand(" + cmd + ')');

      // Offering and testing running under one lock pairs with the recheck in run, so a command
      // offered after run's last poll still starts a new run.
      synchronized (qin) {
        qin.offer(cmd);
        if (!running) {
          running = true;
          executor.execute(this);
        }
      }
    }
  }

  class ReceiverThreadFactory implements ThreadFactory {
    /**
     * Names the worker thread so it can be told apart in logs and thread dumps.
     */
    public Thread newThread(Runnable runnable) {
      Thread t = new Thread(runnable);
      t.setName("NetworkReceiver");
      return t;
    }
  }

  public MessageReceiver(BatchNetwork network) {
    this.network = network;

    maxProducerWindowSize = network.getMaxReceiveWindowSize();
    // Half the maximum gives a gap between suspend and resume, so the server is not toggled on
    // every message.
    minProducerWindowSize = maxProducerWindowSize / 2;

    qin = new ConcurrentLinkedQueue<Command>();

    // Created after network is set, since ReceiverExecutor sizes its list from it.
    receiveExecutor = new ReceiverExecutor();

    executor = Executors.newSingleThreadExecutor(new ReceiverThreadFactory());
  }

  public boolean isOverflowed() {
    return overflowed;
  }

  public int getWindowSize() {
    return windowSize;
  }

  public int getReceivedMessageCount() {
    return receivedMessageCount;
  }

  public int getCommandCount() {
    return qin.size();
  }

  public int getSerialBatchCount() {
    return receiveExecutor.getSerialBatchCount();
  }

  public void close() {
    // shutdown lets runs already submitted finish but accepts no new ones.
    executor.shutdown();
    if (remoteAddress != null) {
      try {
        // Deregistration failures are ignored so close always finishes.
        network.deregisterReceiver(this, remoteAddress.getAddress(), remoteAddress.getPort());
      } catch (Exception exc) {}
    }
  }

  public void receive(MessageBatch batch) {
    // Returns at once; the batch is processed later on the worker thread.
    receiveExecutor.onCommand(new Command(Command.RECEIVE, batch));
  }

  public void receive(Throwable error) {
    receiveExecutor.onCommand(new Command(Command.EXCEPTION, error));
  }

  public void setServer(TransportServer server) {
    this.server = server;
  }

  /**
   * Registers the receiver's MBean under the peer's address; close deregisters it.
   */
  public void setRemoteAddress(InetSocketAddress remoteAddress) {
    this.remoteAddress = remoteAddress;
    try {
      network.registerReceiver(this, remoteAddress.getAddress(), remoteAddress.getPort());
    } catch (Exception exc) {}
  }
}
