package com.talvevik.batchnetwork.example;

import fr.dyade.aaa.agent.Agent;
import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.CallbackNotification;
import fr.dyade.aaa.agent.Channel;
import fr.dyade.aaa.agent.Notification;

import java.io.File;
import java.nio.file.Files;

/**
 * Example service and agent. Each server deploys the agent with a fixed id; the one on server 0
 * sends notifications to the one on server 1, which prints each one that it gets and the running
 * total. The count and the kind (persistent, transient or callback) come from the properties
 * example.count and example.kind. A thread watches the server's folder: a file send0 holding a
 * count sends that many more, a file stop<id> stops the server through AgentServer.stop.
 */
public class Example extends Agent {
  private static final long serialVersionUID = 1L;
  static final int STAMP = AgentId.MinWKSIdStamp + 30;
  private static volatile boolean running;

  /** Sequence number of the next notification to send. */
  private int next;
  private int total;

  public Example() {
    super("example", true, STAMP);
  }

  static AgentId id(int sid) {
    return new AgentId((short) sid, (short) sid, STAMP);
  }

  /** A notification numbered seq; transient unless persistent. */
  public static class Note extends Notification {
    private static final long serialVersionUID = 1L;
    int seq;

    Note(int seq, boolean persistent) {
      this.seq = seq;
      this.persistent = persistent;
    }
  }

  /** A notification numbered seq whose sender is told once the receiver has committed. */
  public static class CallbackNote extends CallbackNotification {
    private static final long serialVersionUID = 1L;
    int seq;

    CallbackNote(int seq) {
      this.seq = seq;
    }
  }

  /** Asks the local agent to send count notifications. */
  public static class Send extends Notification {
    private static final long serialVersionUID = 1L;
    int count;

    Send(int count) {
      this.count = count;
    }
  }

  public void react(AgentId from, Notification not) throws Exception {
    if (not instanceof Send) {
      String kind = System.getProperty("example.kind", "persistent");
      for (int i = 0; i < ((Send) not).count; i++, next++) {
        if (kind.equals("callback"))
          sendTo(id(1), new CallbackNote(next));
        else
          sendTo(id(1), new Note(next, ! kind.equals("transient")));
      }
      System.out.println("sent " + next);
    } else if (not instanceof Note || not instanceof CallbackNote) {
      int seq = (not instanceof Note) ? ((Note) not).seq : ((CallbackNote) not).seq;
      total++;
      System.out.println("got " + seq + " total " + total);
    } else {
      super.react(from, not);
    }
  }

  public static void init(String args, boolean firstTime) throws Exception {
    final short sid = AgentServer.getServerId();
    if (firstTime) {
      new Example().deploy();
      if (sid == 0)
        Channel.sendTo(id(0), new Send(Integer.getInteger("example.count", 0)));
    }
    running = true;
    Thread watcher = new Thread("ExampleWatcher") {
      public void run() {
        File send = new File("send" + sid);
        File stop = new File("stop" + sid);
        while (running) {
          try {
            if (send.exists()) {
              int count = Integer.parseInt(new String(Files.readAllBytes(send.toPath())).trim());
              send.delete();
              Channel.sendTo(id(sid), new Send(count));
            }
            if (stop.exists()) {
              stop.delete();
              AgentServer.stop();
              System.out.println("stopped");
              System.exit(0);
            }
            Thread.sleep(100);
          } catch (Exception exc) {
            exc.printStackTrace();
          }
        }
      }
    };
    // Not a daemon, so that the JVM does not end in the middle of AgentServer.stop.
    watcher.setDaemon(false);
    watcher.start();
  }

  public static void stopService() {
    running = false;
  }
}
