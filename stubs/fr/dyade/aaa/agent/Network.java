/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

import fr.dyade.aaa.util.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of a network of a domain. It stamps the persistent messages that leave, one count per
 * destination server, and saves them until deleted; it keeps the last stamp delivered from each
 * source, so that a message is delivered once, and hands what arrives to the local engine. Both
 * sets of stamps are saved in the transaction, under the network's name.
 */
public abstract class Network {
  protected int port;
  protected int nbMessageIn;
  protected int nbMessageOut;

  private String name;
  /** The last stamp given toward each server. */
  private HashMap<Short, Integer> sent = new HashMap<Short, Integer>();
  /** The last stamp delivered from each server. */
  private HashMap<Short, Integer> received = new HashMap<Short, Integer>();
  /** Messages posted and not yet handed to the engine by validateChannel. */
  private List<Message> posted = new ArrayList<Message>();

  public void init(String name, int port, short[] servers) throws Exception {
    this.name = name;
    this.port = port;
  }

  /**
   * Reads back the stamps that were saved.
   */
  @SuppressWarnings("unchecked")
  public void restore() throws Exception {
    Transaction transaction = AgentServer.getTransaction();
    Object saved = transaction.load(name + ".sent");
    if (saved != null)
      sent = (HashMap<Short, Integer>) saved;
    saved = transaction.load(name + ".received");
    if (saved != null)
      received = (HashMap<Short, Integer>) saved;
  }

  public String getName() {
    return name;
  }

  /** The name under which a persistent message is saved; the names of a network start alike. */
  private String savedName(Message msg) {
    return name + ".msg" + msg.getDest() + '.' + msg.getStamp();
  }

  /**
   * Gives the message the next stamp toward its server, and saves it and the stamps in the
   * current transaction.
   */
  public synchronized void prepareMessage(Message msg) throws Exception {
    short dest = getMessageDest(msg);
    Integer last = sent.get(dest);
    msg.stamp = (last == null) ? 1 : last + 1;
    sent.put(dest, msg.stamp);
    AgentServer.getTransaction().save(msg, savedName(msg));
    AgentServer.getTransaction().save(sent, name + ".sent");
  }

  /**
   * A transient message is neither stamped nor saved.
   */
  public void prepareMessageWithoutStamp(Message msg) throws Exception {
  }

  public void deleteMessage(Message msg) {
    AgentServer.getTransaction().delete(savedName(msg));
  }

  /**
   * Deletes the saved stamps of the network.
   */
  public void delete() throws IllegalStateException {
    AgentServer.getTransaction().delete(name + ".sent");
    AgentServer.getTransaction().delete(name + ".received");
  }

  public short getMessageSource(Message msg) {
    return msg.getFrom().getTo();
  }

  public short getMessageDest(Message msg) {
    return msg.getDest();
  }

  /**
   * This host keeps no state of the other servers' activity, so there is nothing to check.
   */
  public void checkActive(ServerDesc desc) {
  }

  /**
   * Returns 0, and records the stamp, when it is above the last one delivered from source;
   * otherwise 1, for a duplicate.
   */
  public synchronized int testRecvUpdate(short source, int stamp) {
    Integer last = received.get(source);
    if (last != null && stamp <= last)
      return 1;
    received.put(source, stamp);
    return 0;
  }

  public void postMessage(Message msg) {
    posted.add(msg);
  }

  public synchronized void saveChannel() throws Exception {
    AgentServer.getTransaction().save(received, name + ".received");
  }

  /**
   * Hands the posted messages to the engine, in order.
   */
  public void validateChannel() {
    for (Message msg : posted)
      deliver(msg);
    posted.clear();
  }

  public void channelPostAndValidate(Message msg) {
    deliver(msg);
  }

  /**
   * The engine takes the message; a CallbackNotification is then done.
   */
  private synchronized void deliver(Message msg) {
    AgentServer.engine.accept(msg);
    if (msg.getNot() instanceof CallbackNotification)
      ((CallbackNotification) msg.getNot()).done();
  }

  public abstract void insert(Message msg);

  public abstract void post(Message msg) throws Exception;

  public abstract void validate();

  public abstract void start() throws Exception;

  public abstract void stop();

  public abstract MessageQueue getQueue();

  public abstract boolean isRunning();
}
