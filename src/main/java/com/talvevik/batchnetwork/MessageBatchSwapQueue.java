/*
 * Keeps a first-in first-out queue of encoded MessageBatch objects in a Repository, LevelDB by
 * default, under a per-server directory. offer saves a batch under the key given by counter last,
 * pop loads and deletes the key given by counter first, and size is their difference. commit and
 * close forward to the repository.
 */
package com.talvevik.batchnetwork;

import com.talvevik.txlog.LevelDBRepository;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.common.encoding.ByteBufferEncoder;
import fr.dyade.aaa.util.Repository;

import java.io.File;
import java.nio.ByteBuffer;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

public class MessageBatchSwapQueue {
  public static final Logger logmon = Debug.getLogger(MessageBatchSwapQueue.class.getName());
  
  /**
   * Computed once and shared by every queue; each queue uses a subdirectory named by its pathName.
   */
  private static String dataPath;
  
  private Repository swapRepo;
  private LevelDBRepository leveldbSwap;

  /**
   * Both counters start at 0 in each new instance, so keys run "0", "1", and so on.
   */
  private long first;
  private long last;

  private static void deleteDir(File dir) throws Exception {
    if (!dir.exists())
      return;

    File[] files = dir.listFiles();
    if (files != null) {
      for (final File file : files) {
        if (file.isDirectory())
          deleteDir(file);
        else
          file.delete();
      }
    }
  }
  
  public static String getDataPath() {
    if (dataPath == null) {
      // Loading "com.talvevik.jorammq.mqtt.adapter.data.path" property. By default "data/jorammq-swap".
      dataPath = AgentServer.getProperty("com.talvevik.jorammq.mqtt.adapter.data.path", "data/jorammq-swap");
  
      File swapDir = new File(dataPath);
      if (! swapDir.exists()) swapDir.mkdir();
  
      // One subdirectory per agent server, named "s" plus its id, so servers sharing a data path
      // keep separate swaps.
      File serverDir = new File(swapDir, "s" + AgentServer.getServerId());
      if (! serverDir.exists()) serverDir.mkdir();
      
      dataPath = serverDir.getAbsolutePath();
    }
    return dataPath;
  }

  public MessageBatchSwapQueue(String pathName) {
    File swapDir = new File(getDataPath(), pathName);
    try {
      String repositoryImpl = AgentServer.getProperty("BatchNetwork.RepositoryImpl", 
                                                      "com.talvevik.txlog.LevelDBRepository");
      // Any Repository class with a public no-argument constructor can be named by the property.
      swapRepo = (Repository) Class.forName(repositoryImpl).newInstance();

      if (swapRepo instanceof LevelDBRepository) {
        leveldbSwap = (LevelDBRepository) swapRepo;
        leveldbSwap.init(null, swapDir, false, true);
      } else {
        // Non-LevelDB repositories get the files in their directory removed first, so they start
        // empty.
        deleteDir(swapDir);
  
        swapRepo.init(null, swapDir);
      }
    } catch (Exception exc) {
      if (logmon.isLoggable(BasicLevel.ERROR))
        logmon.log(BasicLevel.ERROR, "", exc);
      // Construction failures surface as unchecked exceptions, so the caller never gets a
      // half-initialised queue.
      throw new RuntimeException(exc);
    }
  }

  public void offer(MessageBatch batch) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "MessageBatchSwapQueue.offer(" + batch + ')');
    int encodedSize = batch.getEncodedSize();
    // Stored bytes carry no length prefix, unlike frames from MessageBatchEncoder, so pop decodes
    // them directly.
    byte[] bytes = new byte[encodedSize];
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    ByteBufferEncoder encoder = new ByteBufferEncoder(buf);
    batch.encode(encoder);
    swapRepo.save(null, "" + last, bytes);
    last++;
  }

  public void commit() throws Exception {
    swapRepo.commit();
  }

  /**
   * There is no emptiness check, so callers must check size() > 0 first. The batch is deleted
   * from the repository at the next commit().
   */
  public MessageBatch pop() throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "MessageBatchSwapQueue.pop()");
    byte[] bytes = swapRepo.load(null, "" + first); 
    swapRepo.delete(null, "" + first);
    first++;
    return MessageBatch.decode(ByteBuffer.wrap(bytes));
  }

  public int size() {
    // Keys are consecutive, so the difference is the number of batches stored and not yet popped.
    return (int) (last - first);
  }

  public void close() throws Exception {
    swapRepo.close();
  }
}
