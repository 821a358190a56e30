/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The default transaction: it keeps the objects in memory only, so nothing outlives the run.
 * Saves and deletes take effect at once.
 */
public class MemoryTransaction extends AbstractTransaction {
  private Hashtable<Object, byte[]> objects = new Hashtable<Object, byte[]>();

  protected void initRepository() {
  }

  protected void saveInLog(byte[] buf, String dirName, String name, Hashtable log,
                           boolean copy, boolean first) {
    objects.put(OperationKey.newKey(dirName, name), copy ? buf.clone() : buf);
  }

  public byte[] loadByteArray(String dirName, String name) {
    return objects.get(OperationKey.newKey(dirName, name));
  }

  public void delete(String dirName, String name) {
    objects.remove(OperationKey.newKey(dirName, name));
  }

  public String[] getList(String prefix) {
    List<String> names = new ArrayList<String>();
    for (Object key : objects.keySet()) {
      if (key.toString().startsWith(prefix))
        names.add(key.toString());
    }
    return names.toArray(new String[names.size()]);
  }

  public synchronized void commit(boolean release) {
    if (phase != RUN)
      throw new IllegalStateException("Can not commit.");
    phase = release ? FREE : COMMIT;
    notifyAll();
  }

  public synchronized void stop() {
    begin();
    phase = FINALIZE;
  }
}
