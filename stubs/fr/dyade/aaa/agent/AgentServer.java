/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

import fr.dyade.aaa.common.encoding.EncodableFactoryRepository;
import fr.dyade.aaa.util.Transaction;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * The local server: its id, its transaction, the servers of the configuration and the engine
 * that the networks deliver to. Properties are Java system properties.
 */
public class AgentServer {
  static {
    EncodableFactoryRepository.putFactory(65536, new Message.Factory());
  }

  private static short serverId;
  private static Transaction transaction;
  private static HashMap<Short, ServerDesc> servers = new HashMap<Short, ServerDesc>();
  /** Takes, in order, each message that a network delivers to this server. */
  static Consumer<Message> engine;

  /**
   * Sets up the host before its networks are made: what the example calls to play it.
   */
  public static void init(short sid, Transaction tx, ServerDesc[] descs, Consumer<Message> localEngine) {
    serverId = sid;
    transaction = tx;
    for (ServerDesc desc : descs)
      servers.put(desc.getServerId(), desc);
    engine = localEngine;
  }

  public static short getServerId() {
    return serverId;
  }

  public static String getProperty(String name) {
    return System.getProperty(name);
  }

  public static String getProperty(String name, String value) {
    return System.getProperty(name, value);
  }

  public static Integer getInteger(String name, int value) {
    return Integer.getInteger(name, value);
  }

  public static Transaction getTransaction() {
    return transaction;
  }

  public static ServerDesc getServerDesc(short sid) throws UnknownServerException {
    ServerDesc desc = servers.get(sid);
    if (desc == null)
      throw new UnknownServerException("Unknown server: " + sid);
    return desc;
  }
}
