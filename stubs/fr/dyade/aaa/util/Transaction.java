/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.util;

import java.io.IOException;
import java.io.Serializable;

/**
 * The server's transaction: objects saved by name, one thread's changes at a time between begin
 * and the commit or release that ends it. The host makes the class named by the property
 * Transaction.
 */
public interface Transaction {
  /** Opens what the folder path holds. */
  public void init(String path) throws IOException;

  /** Waits until no other transaction runs, then starts one. */
  public void begin() throws IOException;

  public void save(Serializable obj, String name) throws IOException;

  /** Returns the object, or null. */
  public Object load(String name) throws IOException, ClassNotFoundException;

  public void delete(String name);

  /** The names that start with prefix. */
  public String[] getList(String prefix);

  /** Writes the calling thread's changes; with release, the transaction ends too. */
  public void commit(boolean release) throws IOException;

  /** Ends a transaction committed without release. */
  public void release() throws IOException;

  /** Waits for the running transaction to end, then closes. */
  public void stop();
}
