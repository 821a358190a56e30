package com.talvevik.batchnetwork.example;

import fr.dyade.aaa.agent.AgentId;
import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.CallbackNotification;
import fr.dyade.aaa.agent.Message;
import fr.dyade.aaa.agent.Network;
import fr.dyade.aaa.agent.Notification;
import fr.dyade.aaa.agent.ServerDesc;
import fr.dyade.aaa.util.MemoryTransaction;
import fr.dyade.aaa.util.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Plays the AgentServer host for server 0 or 1 of the domain D1 on localhost, in the current
 * folder: it makes the transaction named by the property Transaction (in memory by default) and
 * the network class named on the command line, inserts the persistent messages that an earlier
 * run saved and no ack deleted, and starts the network. Server 0 sends example.count
 * notifications to server 1, of the kind example.kind (persistent, transient or callback);
 * server 1 prints each one that it gets and its running total. A file send0 holding a count
 * sends that many more, a file stop<id> stops the network, then the transaction.
 *
 * Usage: Example NETWORK-CLASS SERVER-ID PORT0 PORT1
 */
public class Example {
  /** Sequence number of the next notification to send, kept in the transaction. */
  private static int next;
  /**
   * Running count of notifications this server has received; it is not saved, so it starts again
   * at 0 on each run.
   */
  private static int total;

  /** A notification numbered seq; transient unless persistent. */
  public static class Note extends Notification {
    private static final long serialVersionUID = 1L;
    int seq;

    Note(int seq, boolean persistent) {
      this.seq = seq;
      this.persistent = persistent;
    }
  }

  /** A notification numbered seq whose receiving side is told once the engine has it. */
  public static class CallbackNote extends CallbackNotification {
    private static final long serialVersionUID = 1L;
    int seq;

    CallbackNote(int seq) {
      this.seq = seq;
    }
  }

  /**
   * Each server's agent is built from its own id, so 1 - sid below names the agent of the other
   * server.
   */
  static AgentId id(int sid) {
    return new AgentId((short) sid, (short) sid, 1);
  }

  /** Sends count notifications to the other server, as an agent's reaction would. */
  static void send(Network network, Transaction transaction, short sid, int count) throws Exception {
    String kind = System.getProperty("example.kind", "persistent");
    transaction.begin();
    // next moves with i, so numbering goes on from the saved value: with next 10 and count 3,
    // notes 10, 11 and 12 are sent and 13 is saved.
    for (int i = 0; i < count; i++, next++) {
      Notification not = kind.equals("callback") ? new CallbackNote(next) : new Note(next, ! kind.equals("transient"));
      network.post(Message.alloc(id(sid), id(1 - sid), not));
    }
    // next is saved in the same transaction as the posts. validate comes after the commit, so the
    // messages become ready to send only once that commit is made.
    transaction.save(next, "example.next");
    transaction.commit(false);
    network.validate();
    transaction.release();
    System.out.println("sent " + next);
  }

  public static void main(String[] args) throws Exception {
    short sid = Short.parseShort(args[1]);
    ServerDesc[] servers = new ServerDesc[2];
    for (short i = 0; i < 2; i++)
      servers[i] = new ServerDesc(i, "S" + i, "localhost", Integer.parseInt(args[2 + i]));
    // Any class named by the Transaction property must have a public no-argument constructor.
    Transaction transaction = (Transaction) Class.forName(
      System.getProperty("Transaction", MemoryTransaction.class.getName())).newInstance();
    transaction.init("s" + sid);
    AgentServer.init(sid, transaction, servers, new Consumer<Message>() {
      public void accept(Message msg) {
        Notification not = msg.getNot();
        // Any notification that is not a Note is cast as a CallbackNote; any other kind throws
        // ClassCastException here.
        int seq = (not instanceof Note) ? ((Note) not).seq : ((CallbackNote) not).seq;
        System.out.println("got " + seq + " total " + (++total));
      }
    });

    Network network = (Network) Class.forName(args[0]).newInstance();
    network.init("D1", servers[sid].getPort(), new short[] {0, 1});
    // Saved messages are inserted before start, so they are held until start validates them.
    network.restore();
    for (String name : transaction.getList("D1.msg"))
      network.insert((Message) transaction.load(name));
    network.start();
    System.out.println("server " + sid + " started");

    // On the first run nothing is saved, and next stays at 0.
    Integer saved = (Integer) transaction.load("example.next");
    if (saved != null)
      next = saved;
    // Only server 0 sends at startup. With the default count of 0, nothing is sent, but next is
    // still committed.
    if (sid == 0)
      send(network, transaction, sid, Integer.getInteger("example.count", 0));
    File more = new File("send" + sid);
    File stop = new File("stop" + sid);
    while (! stop.exists()) {
      if (more.exists()) {
        // The content is trimmed; anything but an integer throws and ends main.
        int count = Integer.parseInt(new String(Files.readAllBytes(more.toPath())).trim());
        // The file is deleted before sending, so one request is not sent again on the next 100 ms
        // poll.
        more.delete();
        send(network, transaction, sid, count);
      }
      Thread.sleep(100);
    }
    // The stop file is removed so that the next run does not stop at once.
    stop.delete();
    // The network stops before the transaction it commits through.
    network.stop();
    transaction.stop();
    System.out.println("stopped");
  }
}
