/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.util;

import fr.dyade.aaa.common.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import org.objectweb.util.monolog.api.Logger;

/**
 * Base of a transaction: the phases, one log of operations per thread, and objects saved as
 * their serialized bytes. A subclass keeps the bytes, through the hooks.
 */
public abstract class AbstractTransaction implements Transaction {
  public static final Logger logmon = Debug.getLogger(Transaction.class.getName());

  public static final int FREE = 0;
  public static final int RUN = 1;
  public static final int COMMIT = 2;
  public static final int FINALIZE = 3;

  /** The folder of the transaction. */
  protected String dir;
  protected int phase;

  /** What one thread holds: its log of operations, by OperationKey. */
  public static class Context {
    private Hashtable<Object, Operation> log = new Hashtable<Object, Operation>();

    public Hashtable<Object, Operation> getLog() {
      return log;
    }
  }

  protected ThreadLocal<Context> perThreadContext = new ThreadLocal<Context>() {
    protected Context initialValue() {
      return new Context();
    }
  };

  public void init(String path) throws IOException {
    dir = path;
    initRepository();
    phase = FREE;
  }

  /** Opens where the objects are kept, in dir. */
  protected abstract void initRepository() throws IOException;

  public synchronized void begin() {
    while (phase != FREE) {
      try {
        wait();
      } catch (InterruptedException exc) {}
    }
    phase = RUN;
  }

  public void save(Serializable obj, String name) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(obj);
    out.close();
    saveInLog(bytes.toByteArray(), null, name, perThreadContext.get().getLog(), false, true);
  }

  /**
   * Puts the save of buf in the log; with copy, buf may change after the call; first tells that
   * the object is new.
   */
  protected abstract void saveInLog(byte[] buf, String dirName, String name, Hashtable log,
                                    boolean copy, boolean first) throws IOException;

  public Object load(String name) throws IOException, ClassNotFoundException {
    byte[] buf = loadByteArray(null, name);
    if (buf == null)
      return null;
    return new ObjectInputStream(new ByteArrayInputStream(buf)).readObject();
  }

  public abstract byte[] loadByteArray(String dirName, String name) throws IOException;

  public void delete(String name) {
    delete(null, name);
  }

  public abstract void delete(String dirName, String name);

  public synchronized void release() {
    phase = FREE;
    notifyAll();
  }
}
