/*
 * Routes outgoing agent messages through one MessageSender per destination server and delivers
 * incoming message batches to the local agent server. init reads tuning properties, keeps the
 * TxLog when the transaction is a TxLogTransaction, builds SSL contexts when the domain protocol
 * names TLS or SSL, then has the subclass build its transport. getSender creates senders lazily
 * and caches them in senderTable; post records senders in toValidate until validate runs them.
 * start launches the transport and then the cached senders, while stop closes the senders, waits
 * for every close callback, then stops the transport.
 */
package com.talvevik.batchnetwork;

import com.talvevik.txlog.TxLog;
import com.talvevik.txlog.TxLogTransaction;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.CallbackNotification;
import fr.dyade.aaa.agent.Message;
import fr.dyade.aaa.agent.MessageQueue;
import fr.dyade.aaa.agent.Network;
import fr.dyade.aaa.agent.ServerDesc;
import fr.dyade.aaa.agent.UnknownServerException;
import fr.dyade.aaa.common.Debug;
import fr.dyade.aaa.util.Transaction;
import fr.dyade.aaa.util.management.MXWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

/**
 * Subclasses supply the transport through initTransport, newClient, startTransport and
 * stopTransport; this class holds the sender table, message bookkeeping and SSL setup.
 */
public abstract class BatchNetwork extends Network implements BatchNetworkMBean {
  public static final Logger logmon = Debug.getLogger(BatchNetwork.class.getName());

  public static final int DEFAULT_MAX_RECEIVE_WINDOW_SIZE = 1024 * 1024;
  public static final int DEFAULT_MAX_SEND_WINDOW_SIZE = 32 * 1024 * 1024;
  public static final int DEFAULT_RECEIVE_BUFFER_SIZE = 32 * 1024;
  public static final int DEFAULT_SEND_BUFFER_SIZE = 32 * 1024;
  public static final int DEFAULT_MAX_BATCH_SIZE = 1000;
  public static final int DEFAULT_MAX_WORKER_COUNT = 0;
  public static final int DEFAULT_MAX_SERIAL_BATCHES = 10;

  /**
   * Property naming the keystore path; initSecure first tries it as a file, then as a classpath
   * resource, with "./joram_ks" as the default.
   */
  public static final String KS = "org.objectweb.joram.keystore";

  /**
   * Property holding the keystore password, which initSecure also uses as the key password; a
   * built-in default applies when it is unset.
   */
  public static final String KS_PASS = "org.objectweb.joram.keystorepass";

  /**
   * Property naming the keystore type, "JKS" when unset.
   */
  public static final String KS_TYPE = "org.objectweb.joram.keystoretype";

  /**
   * Protocol name passed to initSecure when the domain protocol is exactly "tls", ignoring case.
   */
  private static final String PROTOCOL = "TLS";

  /** table of sender agents. */
  private HashMap<Short, MessageSender> senderTable = new HashMap<Short, MessageSender>();
  /** table to remind the posted channels. */
  private HashMap<Short, MessageSender> toValidate = new HashMap<Short, MessageSender>();
  /** transaction log, set when the transaction is a TxLogTransaction. */
  private TxLog txLog;

  /**
   * Read from the maxWorkerCount property with a default of 0; only exposed through its getter
   * here.
   */
  private int maxWorkers;

  /**
   * Domain protocol as configured, "tcp" when unset; passed unchanged to initTransport, while its
   * lower-case form decides whether initSecure runs.
   */
  private String protocol;
  
  private String address;

  /**
   * Stays null unless initSecure ran; for example, a domain protocol of "tlsv1.2" stores
   * "TLSv1.2".
   */
  private String secureProtocol;

  /**
   * TrustManagerFactory generated from keystore and algorithm, used when
   * creating SSLContext
   */
  private TrustManagerFactory trustManagerFactory;

  /**
   * KeyManagerFactory generated from keystore and algorithm, used when creating
   * SSLContext
   */
  private KeyManagerFactory keyManagerFactory;

  /**
   * Built from the same key managers, trust managers and SecureRandom as clientSslContext; both
   * stay null for plain protocols.
   */
  private SSLContext serverSslContext;

  private SSLContext clientSslContext;

  /**
   * Set to true only when start finishes without throwing, and back to false at the end of stop.
   */
  private boolean isRunning;
  
  private int maxSendWindowSize;
  
  private int maxReceiveWindowSize;
  
  /**
   * Protected so that transport subclasses can size their socket buffers from it.
   */
  protected int sendBufferSize;
  
  protected int receiveBufferSize;
  
  private int maxBatchSize;
  
  private int maxSerialBatches;
  
  /**
   * Raw property value, null when unset; it is only stored and exposed here.
   */
  private String clientAuth;

  /**
   * SecureRandom instance used when building SSLContext
   */
  private SecureRandom secureRandom;

  @Override
  public int getSendBufferSize() {
    return sendBufferSize;
  }
  
  @Override
  public int getReceiveBufferSize() {
    return receiveBufferSize;
  }

  @Override
  public int getMaxSendWindowSize() {
    return maxSendWindowSize;
  }

  @Override
  public int getMaxReceiveWindowSize() {
    return maxReceiveWindowSize;
  }

  @Override
  public int getMaxBatchSize() {
    return maxBatchSize;
  }
  
  @Override
  public String getSecureProtocol() {
    return secureProtocol;
  }

  @Override
  public int getMaxSerialBatches() {
    return maxSerialBatches;
  }

  public TrustManagerFactory getTrustManagerFactory() {
    return trustManagerFactory;
  }

  public KeyManagerFactory getKeyManagerFactory() {
    return keyManagerFactory;
  }

  public String getClientAuth() {
    return clientAuth;
  }

  public SecureRandom getSecureRandom() {
    return secureRandom;
  }

  public int getMaxWorkers() {
    return maxWorkers;
  }

  public SSLContext getServerSslContext() {
    return serverSslContext;
  }

  public SSLContext getClientSslContext() {
    return clientSslContext;
  }

  public String getProtocol() {
    return protocol;
  }

  /**
   * Initialize the NetServer
   *
   * @param name
   * @param port
   * @throws Exception
   */
  public void init(String name, int port, short[] servers) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.init(" + name + ',' + port + ')');

    super.init(name, port, servers);

    // Each limit comes from an AgentServer property, with the matching DEFAULT_ constant used when
    // the property is unset.
    maxSendWindowSize =
      AgentServer.getInteger("com.talvevik.batchnetwork.maxSendWindowSize", DEFAULT_MAX_SEND_WINDOW_SIZE);
    maxReceiveWindowSize =
      AgentServer.getInteger("com.talvevik.batchnetwork.maxReceiveWindowSize", DEFAULT_MAX_RECEIVE_WINDOW_SIZE);
    sendBufferSize =
      AgentServer.getInteger("com.talvevik.batchnetwork.sendBufferSize", DEFAULT_SEND_BUFFER_SIZE);
    receiveBufferSize =
      AgentServer.getInteger("com.talvevik.batchnetwork.receiveBufferSize", DEFAULT_RECEIVE_BUFFER_SIZE);
    maxWorkers =
      AgentServer.getInteger("com.talvevik.batchnetwork.maxWorkerCount", DEFAULT_MAX_WORKER_COUNT);
    maxBatchSize =
      AgentServer.getInteger("com.talvevik.batchnetwork.maxBatchSize", DEFAULT_MAX_BATCH_SIZE);
    maxSerialBatches =
      AgentServer.getInteger("com.talvevik.batchnetwork.maxSerialBatches", DEFAULT_MAX_SERIAL_BATCHES);
    clientAuth = AgentServer.getProperty("com.talvevik.batchnetwork.clientAuth");

    // Without a TxLogTransaction, txLog stays null and commit falls back to begin/commit on the
    // generic transaction.
    Transaction transaction = AgentServer.getTransaction();
    if (transaction instanceof TxLogTransaction)
      txLog = ((TxLogTransaction)transaction).getTxLog();

    protocol = AgentServer.getProperty("Domain." + name + ".protocol");
    if (protocol == null)
      protocol = "tcp";
    
    address = AgentServer.getProperty("Domain." + name + ".address");
    if (address == null)
      address = "0.0.0.0";
    
    // Matching ignores case: "TLS" gives initSecure("TLS"), "tlsv1.3" gives "TLSv1.3", "sslv3"
    // gives "SSLv3"; "tcp" or any other value skips secure setup and leaves both SSL contexts
    // null.
    String scheme = protocol.toLowerCase();
    if (scheme.equals("tls")) {
      initSecure(PROTOCOL);
    } else if (scheme.startsWith("tlsv")) {
      initSecure("TLSv" + scheme.substring(4));
    } else if (scheme.equals("ssl")) {
      initSecure("SSL");
    } else if (scheme.startsWith("sslv")) {
      initSecure("SSLv" + scheme.substring(4));
    }

    // Made here rather than in start, since insert makes senders and their clients before start.
    initTransport(protocol, address);

    // A failed MBean registration is only logged, so init still succeeds.
    try {
      MXWrapper.registerMBean(
        this,
        "Joram#" + AgentServer.getServerId(),
        "network=BatchNetwork");
    } catch (Exception e) {
      logmon.log(BasicLevel.WARN, "registerMBean", e);
    }
  }

  /**
   * Initializes communication in secure mode, generates {@link SSLContext}
   * needed for both server and client.
   */
  protected void initSecure(String secureProtocol) throws Exception {
    
    this.secureProtocol = secureProtocol;

    // The same password unlocks the keystore and its keys, see keyManagerFactory.init below.
    char[] keyStorePass = AgentServer.getProperty(KS_PASS, "jorampass").toCharArray();

    String keystoreFilePath = AgentServer.getProperty(KS, "./joram_ks");
    String ksType = AgentServer.getProperty(KS_TYPE, "JKS");

    // The security property picks the algorithm, falling back to SunX509; the same name is also
    // used for the TrustManagerFactory.
    String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
    if (algorithm == null) {
      algorithm = "SunX509";
    }

    KeyStore keystore;
    InputStream keystoreInputStream = null;
    try {
      File keystoreFile = new File(keystoreFilePath);
      // An existing file takes precedence; otherwise the same path is looked up as a classpath
      // resource.
      if (keystoreFile.exists()) {
        keystoreInputStream = new FileInputStream(keystoreFile);
      } else {
        keystoreInputStream = getClass().getClassLoader().getResourceAsStream(keystoreFilePath);
      }

      // getResourceAsStream returns null for a missing resource, so the failure is turned into an
      // explicit exception here.
      if (keystoreInputStream == null) {
        throw new Exception("Keystore not found: " + keystoreFilePath);
      }

      keystore = KeyStore.getInstance(ksType);
      keystore.load(keystoreInputStream, keyStorePass);
    } finally {
      // The stream is closed whether load succeeded or threw; any error raised by close itself is
      // ignored.
      if (keystoreInputStream != null) {
        try {
          keystoreInputStream.close();
        } catch (IOException e) {
        }
      }
    }

    // Create and init KeyManagerFactory:
    keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
    keyManagerFactory.init(keystore, keyStorePass);

    // Create and init TrustManagerFactory:
    trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
    // The keystore doubles as the trust store, so a peer is trusted only if its certificate chain
    // can be checked against entries in this same keystore.
    trustManagerFactory.init(keystore);
    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

    // Setup SecureRandom instance
    secureRandom = SecureRandom.getInstance("SHA1PRNG");

    // Create serverSslContext:
    serverSslContext = SSLContext.getInstance(secureProtocol);
    serverSslContext.init(keyManagerFactory.getKeyManagers(),
      trustManagers,
      secureRandom);
    
    clientSslContext = SSLContext.getInstance(secureProtocol);
    clientSslContext.init(keyManagerFactory.getKeyManagers(),
      trustManagers,
      secureRandom);
  }
  
  /**
   * Called at the end of init with the raw protocol and address, before start, so that clients
   * exist for senders created by early inserts.
   */
  protected abstract void initTransport(String protocol, String address) throws Exception;

  /**
   * Acknowledges a batch by calling the adequate message sender.
   *
   * @param batchAck
   */
  public void ackBatch(MessageBatchAck batchAck) {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.ackBatch(" + batchAck + ')');

    // getSender creates the sender if needed; null means the server id is unknown or the sender
    // could not be built, which is reported as an unchecked exception.
    MessageSender sender = getSender(batchAck.getServerId());
    if (sender != null)
      sender.ack(batchAck);
    else
      throw new RuntimeException("Unknown server: " + batchAck.getServerId());
  }

  /**
   * Commits pending changes, then runs the callback if any.
   */
  void commit(Runnable callback) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.commit()");

    // With a TxLog, value records are reset and the callback is handed to txLog.commit; otherwise
    // pending changes are committed on the generic transaction and the callback runs on this
    // thread afterwards.
    if (txLog != null) {
      txLog.initValueRecords();
      txLog.commit(callback);
    } else {
      AgentServer.getTransaction().begin();
      AgentServer.getTransaction().commit(true);
      if (callback != null)
          callback.run();
    }
  }

  /**
   * Restores the network state.
   *
   * @exception Exception An error has occurred during the restoration of the network
   */
  public void restore() throws Exception {
    super.restore();
  }

  /**
   * Returns the agent's sender for the given server, creates it
   * if it does not exist.
   *
   * @param to A server id.
   * @return The matching sender agent.
   */
  private synchronized MessageSender getSender(Short to) {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.getSender(" + to + ')');

    MessageSender sender = senderTable.get(to);
    if (sender == null) {
      ServerDesc serverDesc = null;
      try {
        // An unknown server yields null and nothing is cached, so later calls look it up again.
        serverDesc = AgentServer.getServerDesc(to);
      } catch (UnknownServerException exc) {
        return null;
      }

      try {
        // Each sender gets its own transport client from the subclass.
        sender = new MessageSender(serverDesc, this, newClient());
      } catch (Exception e) {
        logmon.log(BasicLevel.WARN, "MessageSender", e);
        return null;
      }
      try {
        MXWrapper.registerMBean(sender, "Joram#" + AgentServer.getServerId(),
                                "network=BatchNetwork,id=sender" + to);
      } catch (Exception e) {
        logmon.log(BasicLevel.WARN, "registerMBean", e);
      }

      // Only a sender that was built successfully is started and cached; a failed MBean
      // registration does not prevent this.
      sender.start();
      senderTable.put(to, sender);
    }
    return sender;
  }

  protected void registerReceiver(MessageReceiver receiver, InetAddress address, int port) throws Exception {
    try {
      MXWrapper.registerMBean(receiver, "Joram#" + AgentServer.getServerId(),
        "network=BatchNetwork,id=receiver" + address.getHostAddress() + '-' + port);
    } catch (Exception e) {
      logmon.log(BasicLevel.WARN, "registerMBean", e);
    }
  }

  protected void deregisterReceiver(MessageReceiver receiver, InetAddress address, int port) throws Exception {
    try {
      MXWrapper.unregisterMBean("Joram#" + AgentServer.getServerId(),
        "network=BatchNetwork," +
        "id=receiver" + address.getHostAddress() + '-' + port);
    } catch (Exception exc) {
      logmon.log(BasicLevel.WARN, "registerMBean", exc);
    }
  }

  protected abstract TransportClient newClient() throws Exception;

  /**
   * Inserts a message through the sender of its target server.
   *
   * @param msg Message to be sent.
   */
  public void insert(Message msg) {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.insert(" + msg + ')');

    // The sender is chosen by msg.getDest(); an unknown destination raises an unchecked exception
    // instead of dropping the message.
    MessageSender sender = getSender(msg.getDest());
    if (sender != null) {
      sender.insert(msg);
    } else {
      throw new RuntimeException("Unknown server: " + msg.getTo().getTo());
    }
  }

  /**
   * Posts a message to the target server.
   *
   * @param msg Message to be sent.
   */
  public void post(Message msg) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.post(" + msg + ')');

    // Persistent messages are stamped before routing, transient ones are not (see prepareMessage).
    prepareMessage(msg);
    
    MessageSender sender = getSender(msg.getDest());
    if (sender != null) {
      sender.post(msg);
      // Keyed by the target server id, so several posts to one server leave a single entry and
      // validate runs that sender once.
      toValidate.put(msg.getTo().getTo(), sender);
    } else {
      // With no usable sender the message is deleted and the deletion committed, so it is dropped;
      // it is still counted in nbMessageOut.
      deleteMessage(msg);
      commit(null);
    }
    nbMessageOut++;
  }

  public void postAndValidate(Message msg) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.postAndValidate(" + msg + ')');

    prepareMessage(msg);

    // Unlike post, the sender validates the message at once, so nothing is added to toValidate.
    validateMessage(msg);
  }

  public void prepareMessage(Message msg) throws Exception {
    // Only persistent messages receive a stamp; transient ones are prepared without one.
    if (msg.isPersistent()) {
      super.prepareMessage(msg);
    } else {
      super.prepareMessageWithoutStamp(msg);
    }
  }

  public void validateMessage(Message msg) throws Exception {
    MessageSender sender = getSender(msg.getDest());
    if (sender != null) {
      // Unknown destinations are handled as in post: the message is deleted and committed.
      sender.postAndValidate(msg);
    } else {
      deleteMessage(msg);
      commit(null);
    }
    nbMessageOut++;
  }

  /**
   * Validates the senders to which messages have been posted.
   */
  public void validate() {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.validate()");

    // Each sender recorded by post since the last call is validated, then the map is cleared for
    // the next round.
    Collection<MessageSender> collection = toValidate.values();
    Iterator<MessageSender> iterator = collection.iterator();
    while (iterator.hasNext()) {
      MessageSender sender = iterator.next();
      sender.validate();
    }
    toValidate.clear();
  }

  /**
   * Starts all sender agents.
   *
   * @exception Exception Error when starting the net server
   */
  public void start() throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.start()");

    try {
      // The transport starts before any sender, and senders created by inserts before start are
      // validated and then started here.
      startTransport();

      Collection<MessageSender> collection = senderTable.values();
      Iterator<MessageSender> iterator = collection.iterator();
      while (iterator.hasNext()) {
        MessageSender sender = iterator.next();
        sender.validate();
        sender.start();
      }

      isRunning = true;
    } catch (Throwable exc) {
      // Any Throwable is logged and swallowed: isRunning stays false, yet the "started" message
      // below is still logged.
      if (logmon.isLoggable(BasicLevel.ERROR))
        logmon.log(BasicLevel.ERROR, "", exc);
    }
    if (logmon.isLoggable(BasicLevel.INFO))
      logmon.log(BasicLevel.INFO, "BatchNetwork started.");
  }
  
  protected abstract void startTransport() throws Exception;

  /**
   * Stops all sender agents.
   */
  public void stop() {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.stop()");

    try {
      Collection<MessageSender> collection = senderTable.values();
      // The latch is sized to the sender count before the loop, and each close callback counts it
      // down once, so await returns only after every sender has closed.
      final CountDownLatch latch = new CountDownLatch(senderTable.size());
      Iterator<MessageSender> iterator = collection.iterator();
      while (iterator.hasNext()) {
        MessageSender sender = iterator.next();

        sender.close(new Runnable() {
          public void run() {
            latch.countDown();
          }
        });

        try {
          MXWrapper.unregisterMBean(
            "Joram#" + AgentServer.getServerId(),
            "network=BatchNetwork,id=sender" +
                sender.getServerDesc().getServerId());
        } catch (Exception exc) {
          logmon.log(BasicLevel.DEBUG, "registerMBean", exc);
        }
      }
      // The table is cleared before waiting, so a later getSender builds a new sender instead of
      // reusing a closing one.
      senderTable.clear();

      try {
        latch.await();
      } catch (InterruptedException exc) {}

      stopTransport();

      isRunning = false;
    } catch (Exception exc) {
      if (logmon.isLoggable(BasicLevel.WARN))
        logmon.log(BasicLevel.WARN, "", exc);
      // Failures are logged and rethrown unchecked, since stop declares no checked exception.
      throw new RuntimeException(exc);
    }
    if (logmon.isLoggable(BasicLevel.INFO))
      logmon.log(BasicLevel.INFO, "BatchNetwork stopped.");
  }

  protected abstract void stopTransport() throws Exception;

  /**
   * Deletes a persistent message.
   *
   * @param msg Message to be deleted
   */
  public void deleteMessage(Message msg) {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.delete(" + msg + ')');

    super.deleteMessage(msg);
  }

  public void delete() throws IllegalStateException {
    super.delete();
  }

  public MessageQueue getQueue() {
    // Messages go through per-server senders, so there is no single queue to return.
    throw new RuntimeException("Not applicable");
  }

  public boolean isRunning() {
    return isRunning;
  }

  /**
   * The load averages are not tracked here and always return 0.
   */
  public float getAverageLoad1() {
    return 0f;
  }

  public float getAverageLoad5() {
    return 0f;
  }

  public float getAverageLoad15() {
    return 0f;
  }

  void receive(List<MessageBatch> serialBatches, int msgCount) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.receive(" + serialBatches + ')');

    // Both lists are sized for the whole message count, since either kind may make up the entire
    // batch.
    List<Message> persistentList = new ArrayList<Message>(msgCount);
    List<Message> transientList = new ArrayList<Message>(msgCount);
    for (MessageBatch msgBatch : serialBatches) {
      List<Message> list = msgBatch.getList();
      for (int i = 0; i < list.size(); i++) {
        Message msg = list.get(i);
        if (msg.isPersistent())
          persistentList.add(msg);
        else
          transientList.add(msg);
      }
    }
    // Transient messages are delivered one by one, before and outside the transaction used for
    // persistent ones.
    if (transientList.size() > 0) {
      for (Message msg : transientList) {
        receiveTransient(msg);
      }
    }
    if (persistentList.size() > 0) {
      List<Message> toPost = new ArrayList<Message>(persistentList.size());
      // Each persistent message is checked; only those not seen before are added to toPost.
      for (Message msg : persistentList) {
        receive(msg, toPost);
      }

      if (logmon.isLoggable(BasicLevel.DEBUG))
        logmon.log(BasicLevel.DEBUG, "toPost = " + toPost);

      // All new persistent messages are posted and the channel saved within one transaction;
      // validateChannel runs only after commit(false), and release then ends the transaction.
      AgentServer.getTransaction().begin();

      for (Message msg : toPost) {
        postMessage(msg);
      }

      saveChannel();

      AgentServer.getTransaction().commit(false);

      if (logmon.isLoggable(BasicLevel.DEBUG))
        logmon.log(BasicLevel.DEBUG, "validateChannel");

      validateChannel();

      AgentServer.getTransaction().release();
    }
  }

  void checkDestination(short source, Message msg) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.receive(" + source + ',' + msg + ')');

    // A message whose destination is not this server is logged and rejected with an exception,
    // which aborts the enclosing receive.
    short dest = getMessageDest(msg);
    if (dest != AgentServer.getServerId()) {
      String errorMsg = getName() +
                      ", received message #" + msg.getStamp() +
                      " from " + source +
                      " intended for " + dest +
                      " instead of " + AgentServer.getServerId();
      if (logmon.isLoggable(BasicLevel.WARN))
        logmon.log(BasicLevel.WARN, errorMsg);
      throw new Exception(errorMsg);
    } else {
      if (logmon.isLoggable(BasicLevel.DEBUG))
        logmon.log(BasicLevel.DEBUG,
                   getName() +
                   ", recv msg#" + msg.getStamp() +
                   " from " + msg.getFrom() +
                   " to " + msg.getTo() +
                   " by " + source);
    }
  }

  void receiveTransient(Message msg) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.receiveTransient(" + msg + ')');

    // Transient messages skip the stamp check done by receive(Message, List) and go straight to
    // channelPostAndValidate.
    short source = getMessageSource(msg);
    checkDestination(source, msg);
    ServerDesc desc = AgentServer.getServerDesc(source);
    checkActive(desc);

    channelPostAndValidate(msg);
  }

  int receive(Message msg, List<Message> toPost) throws Exception {
    if (logmon.isLoggable(BasicLevel.DEBUG))
      logmon.log(BasicLevel.DEBUG, "BatchNetwork.receive(" + msg + ')');

    short source = getMessageSource(msg);
    checkDestination(source, msg);
    ServerDesc desc = AgentServer.getServerDesc(source);
    checkActive(desc);

    // A zero from testRecvUpdate means the stamp is new for this source; any other value is
    // treated as a message already delivered.
    int toDo = testRecvUpdate(source, msg.getStamp());

    if (toDo == 0) {
      toPost.add(msg);

      nbMessageIn += 1;

      if (logmon.isLoggable(BasicLevel.DEBUG))
          logmon.log(BasicLevel.DEBUG,
                     getName() + ", deliver msg#" + msg.getStamp());
    } else {
      if (logmon.isLoggable(BasicLevel.INFO))
        logmon.log(BasicLevel.INFO,
          getName() + ", already delivered msg#" + msg.getStamp());
      // A duplicate that carries a CallbackNotification has its callback failed, so the waiting
      // caller gets an error.
      if (msg.getNot() instanceof CallbackNotification)
        ((CallbackNotification)msg.getNot()).failed(new Exception("Already delivered"));
    }
    return toDo;
  }
}
