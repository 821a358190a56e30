package com.talvevik.txlog;

import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.Repository;
import fr.dyade.aaa.util.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.WriteBatch;
import org.iq80.leveldb.WriteOptions;
import org.iq80.leveldb.impl.Iq80DBFactory;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Repository over a LevelDB database in the given directory. The key of an object is its name,
 * or dirName/name. What save and delete do waits in a write batch until commit.
 */
public class LevelDBRepository implements Repository {
  public static final Logger logmon = Debug.getLogger(LevelDBRepository.class.getName());

  private DB db;
  private WriteBatch batch;
  private WriteOptions writeOptions;

  private int nbSaved;
  private int nbDeleted;
  private int nbBadDeleted;
  private int nbLoaded;

  /**
   * Opens what the directory holds; commit waits for the disk.
   */
  public void init(Transaction transaction, File dir) throws IOException {
    // The defaults are sync true and clean false.
    init(transaction, dir, true, false);
  }

  /**
   * Opens the database in dir. With sync, commit waits for the disk; with clean, what the
   * directory held is removed first.
   */
  public void init(Transaction transaction, File dir, boolean sync, boolean clean) throws IOException {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "LevelDBRepository.init(" + dir + ',' + sync + ',' + clean + ')');
    Options options = new Options().createIfMissing(true);
    // destroy must run before open, while the database is closed.
    if (clean)
      Iq80DBFactory.factory.destroy(dir, options);
    // mkdirs ensures the directory exists before open.
    dir.mkdirs();
    db = Iq80DBFactory.factory.open(dir, options);
    writeOptions = new WriteOptions().sync(sync);
    batch = db.createWriteBatch();
  }

  private static String key(String dirName, String name) {
    if (dirName == null)
      return name;
    // For example, directory "d" and name "x" give the key "d/x".
    return dirName + '/' + name;
  }

  /**
   * Returns the names of the objects outside any directory that start with prefix.
   */
  public String[] list(String prefix) throws IOException {
    List<String> names = new ArrayList<String>();
    DBIterator iterator = db.iterator();
    try {
      // Keys are sorted by byte, so every name with the prefix follows the seek point in one run;
      // the first key without it ends the list. An empty prefix lists every name outside a
      // directory.
      for (iterator.seek(Iq80DBFactory.bytes(prefix)); iterator.hasNext();) {
        Map.Entry<byte[], byte[]> entry = iterator.next();
        String name = Iq80DBFactory.asString(entry.getKey());
        if (! name.startsWith(prefix))
          break;
        // Keys holding '/' belong to a directory and are skipped.
        if (name.indexOf('/') < 0)
          names.add(name);
      }
    } finally {
      iterator.close();
    }
    return names.toArray(new String[names.size()]);
  }

  public void save(String dirName, String name, byte[] content) throws IOException {
    // load reads the database, not the batch, so a saved object is visible only after commit.
    batch.put(Iq80DBFactory.bytes(key(dirName, name)), content);
    nbSaved++;
  }

  public byte[] load(String dirName, String name) throws IOException {
    byte[] content = db.get(Iq80DBFactory.bytes(key(dirName, name)));
    if (content != null)
      nbLoaded++;
    return content;
  }

  public void delete(String dirName, String name) throws IOException {
    byte[] key = Iq80DBFactory.bytes(key(dirName, name));
    // The check reads only what is committed, so deleting an object saved in the same uncommitted
    // batch counts as bad.
    if (db.get(key) == null)
      nbBadDeleted++;
    else
      nbDeleted++;
    // The delete is batched even when the key is absent.
    batch.delete(key);
  }

  /**
   * Writes what was saved and deleted since the last commit, at once.
   */
  public void commit() throws IOException {
    // If the write throws, the batch is kept with its pending changes.
    db.write(batch, writeOptions);
    batch.close();
    batch = db.createWriteBatch();
  }

  public void close() throws IOException {
    // Changes saved or deleted since the last commit are dropped.
    batch.close();
    db.close();
  }

  public int getNbSavedObjects() {
    return nbSaved;
  }

  public int getNbDeletedObjects() {
    return nbDeleted;
  }

  public int getNbBadDeletedObjects() {
    return nbBadDeleted;
  }

  public int getNbLoadedObjects() {
    return nbLoaded;
  }
}
