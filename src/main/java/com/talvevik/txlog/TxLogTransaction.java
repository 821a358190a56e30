package com.talvevik.txlog;

import fr.dyade.aaa.util.AbstractTransaction;
import fr.dyade.aaa.util.Operation;
import fr.dyade.aaa.util.OperationKey;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.objectweb.util.monolog.api.BasicLevel;

/**
 * Transaction that keeps the objects in a LevelDBRepository, in the txlog folder of the
 * transaction's directory, synced on commit. Each thread's operations wait in its log until
 * commit.
 */
public class TxLogTransaction extends AbstractTransaction {
  private LevelDBRepository repository;
  private TxLog txLog = new TxLog(this);

  public TxLog getTxLog() {
    return txLog;
  }

  public void initRepository() throws IOException {
    repository = new LevelDBRepository();
    repository.init(this, new File(dir, "txlog"), true, false);
  }

  protected void setPhase(int newPhase) {
    phase = newPhase;
  }

  public String[] getList(String prefix) {
    try {
      return repository.list(prefix);
    } catch (IOException exc) {
      if (logmon.isLoggable(BasicLevel.ERROR))
        logmon.log(BasicLevel.ERROR, "TxLogTransaction.getList(" + prefix + ')', exc);
      // Null, not an empty array, when the repository cannot list.
      return null;
    }
  }

  public boolean isPersistent() {
    return true;
  }

  private Hashtable getLog() {
    return ((Context) perThreadContext.get()).getLog();
  }

  @SuppressWarnings("unchecked")
  protected void saveInLog(byte[] buf, String dirName, String name, Hashtable log,
                           boolean copy, boolean first) throws IOException {
    // The log keeps the array itself, so without a copy a caller that reuses buf would change the
    // value before it is committed.
    if (copy)
      buf = buf.clone();
    // Keyed by dirName and name, so a later save or delete of the same object replaces the earlier
    // one and only the last is written at commit.
    log.put(OperationKey.newKey(dirName, name), Operation.alloc(Operation.SAVE, dirName, name, buf));
  }

  /**
   * Returns what the calling thread's log holds for the object, else what was committed.
   */
  public byte[] loadByteArray(String dirName, String name) throws IOException {
    Operation op = (Operation) getLog().get(OperationKey.newKey(dirName, name));
    if (op != null)
      return (op.type == Operation.DELETE) ? null : op.value;
    return repository.load(dirName, name);
  }

  @SuppressWarnings("unchecked")
  public void delete(String dirName, String name) {
    getLog().put(OperationKey.newKey(dirName, name), Operation.alloc(Operation.DELETE, dirName, name));
  }

  /**
   * Writes the calling thread's log durably, then ends the transaction, or keeps it to the
   * release.
   */
  public synchronized void commit(boolean release) throws IOException {
    // Only a running transaction commits, so a second commit without a release fails here.
    if (phase != RUN)
      throw new IllegalStateException("Can not commit.");

    Hashtable log = getLog();
    // Every operation goes to the repository before the single repository commit below, so the
    // whole log is synced at once.
    for (Object value : log.values()) {
      Operation op = (Operation) value;
      if (op.type == Operation.DELETE)
        repository.delete(op.dirName, op.name);
      else
        repository.save(op.dirName, op.name, op.value);
    }
    repository.commit();
    // Cleared only after a successful commit, so when the repository commit throws the thread's
    // operations stay in its log.
    log.clear();

    if (release) {
      setPhase(FREE);
      // Wakes a thread blocked in stop, which waits for FREE.
      notify();
    } else {
      setPhase(COMMIT);
    }
  }

  /**
   * Waits for the running transaction to end, then closes the repository.
   */
  public synchronized void stop() {
    // A loop, because a wakeup may come before FREE and an interrupt is swallowed and the wait
    // goes on.
    while (phase != FREE) {
      try {
        wait();
      } catch (InterruptedException exc) {}
    }
    setPhase(FINALIZE);
    close();
  }

  public synchronized void close() {
    try {
      repository.close();
    } catch (IOException exc) {
      if (logmon.isLoggable(BasicLevel.WARN))
        logmon.log(BasicLevel.WARN, "TxLogTransaction.close()", exc);
    }
  }
}
