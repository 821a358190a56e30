/*
 * Starts pairs of Example server processes through Servers, and builds parts of the network inside
 * this JVM, to check delivery over both networks. It covers plain TCP, TLS, small send and receive
 * windows and a peer that is down, plus a bad keystore, leftover receiver threads, a receiver
 * after a bad batch, and JMX attributes. deliver is the common path: start the receiver, start the
 * sender with a count, wait for every notification, then stop both. network() builds server 1 in
 * process for the tests that drive BatchNetwork, MessageReceiver or a raw socket directly.
 */
package com.talvevik.batchnetwork;

import static com.talvevik.batchnetwork.example.Servers.HAWTDISPATCH;
import static com.talvevik.batchnetwork.example.Servers.NETTY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvevik.batchnetwork.example.Servers;
import com.talvevik.txlog.LevelDBRepository;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.CallbackNotification;
import fr.dyade.aaa.agent.Message;
import fr.dyade.aaa.agent.ServerDesc;
import fr.dyade.aaa.util.MemoryTransaction;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * Two AgentServers over each network deliver, throttle and stop.
 */
public class DeliveryTest {

  /** Server 0 sends count notifications to server 1; both stop once all have arrived in order. */
  static Servers deliver(String name, String network, int count, String... props) throws Exception {
    Servers servers = new Servers(name, network, props);
    try {
      // Server 1 starts first, so server 0 finds a listening peer from its first send; start
      // returns only once the "server 1 started" line has been logged.
      servers.start(1);
      servers.start(0, "-Dexample.count=" + count);
      // assertReceived waits up to a minute for the last "got" line, then compares the whole list
      // with 0 to count - 1, so a lost, repeated or reordered notification fails.
      servers.assertReceived(count);
      // stop checks both that the process ended within a minute and that its log holds "stopped".
      servers.stop(0);
      servers.stop(1);
    } finally {
      // Kills whatever is still running when an assertion fails part way, so no process outlives
      // the test.
      servers.close();
    }
    // Returned so a caller can look into servers.dir after both processes have ended, as the swap
    // test does.
    return servers;
  }

  @Test
  public void nettyOverTcp() throws Exception {
    // Each network runs the default kind and then the transient one, each in its own directory
    // under target/jobs.
    deliver("netty-persistent", NETTY, 500);
    deliver("netty-transient", NETTY, 500, "-Dexample.kind=transient");
  }

  @Test
  public void hawtDispatchOverTcp() throws Exception {
    deliver("hawtdispatch-persistent", HAWTDISPATCH, 500);
    deliver("hawtdispatch-transient", HAWTDISPATCH, 500, "-Dexample.kind=transient");
  }

  @Test
  public void tlsOnBothNetworks() throws Exception {
    File keystore = new File("target/jobs/joram_ks").getAbsoluteFile();
    // keytool -genkeypair fails when the alias already exists in the keystore, so a keystore left
    // by an earlier run is removed first.
    keystore.delete();
    keystore.getParentFile().mkdirs();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-alias", "s", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keystore.getPath(),
      "-storepass", "jorampass", "-keypass", "jorampass").inheritIO().start();
    // A keytool that did not exit with 0 stops the test here, before any server starts.
    assertTrue(keytool.waitFor() == 0);
    // Both servers get these properties through the Servers constructor; D1 is the domain the
    // network is given.
    String[] tls = {"-DDomain.D1.protocol=tls", "-Dorg.objectweb.joram.keystore=" + keystore,
                    "-Dorg.objectweb.joram.keystorepass=jorampass"};
    deliver("netty-tls", NETTY, 200, tls);
    deliver("hawtdispatch-tls", HAWTDISPATCH, 200, tls);
  }

  @Test
  public void missingKeystoreStopsTheStart() throws Exception {
    Servers servers = new Servers("missing-keystore", NETTY, "-DDomain.D1.protocol=tls",
                                  "-Dorg.objectweb.joram.keystore=none");
    try {
      // start asserts the "started" line, and await gives up as soon as the process has ended, so
      // the AssertionError is the expected outcome and is swallowed.
      servers.start(1);
    } catch (AssertionError exc) {
      // It did not start.
    } finally {
      servers.close();
    }
    // Read after close, so the log holds everything server 1 wrote, with stderr merged into it.
    String output = servers.output(1);
    assertTrue(output, output.contains("Keystore not found: none"));
    // Any line containing "started" fails this, not only the server's own start line.
    assertFalse(output.contains("started"));
  }

  @Test
  public void smallSendWindowGoesThroughTheSwapQueue() throws Exception {
    // With the send window capped at 2000 and batches of at most 10, the test expects 1000
    // notifications to pass through server 0's swap store.
    Servers servers = deliver("swap", NETTY, 1000, "-Dcom.talvevik.batchnetwork.maxSendWindowSize=2000",
                              "-Dcom.talvevik.batchnetwork.maxBatchSize=10");
    LevelDBRepository swap = new LevelDBRepository();
    // Opens the store that server 0 used for sender 1 after both processes have stopped; the path
    // is relative to servers.dir because each process runs in that directory.
    swap.init(null, new File(servers.dir, "data/jorammq-swap/s0/sender1"));
    // Every swapped batch was sent, and taken out of the swap queue.
    assertEquals(0, swap.list("").length);
    swap.close();
  }

  /** Server 1 in this process, its network made and not started. */
  public static BatchNetwork network(String network, int port) throws Exception {
    MemoryTransaction transaction = new MemoryTransaction();
    transaction.init("target/jobs/in-process");
    // Server 1 of a two-server map; server 0 gets a fresh free port that no process of this test
    // listens on.
    AgentServer.init((short) 1, transaction, new ServerDesc[] {new ServerDesc((short) 0, "S0", "localhost", Servers.freePort()),
      new ServerDesc((short) 1, "S1", "localhost", port)}, new Consumer<Message>() {
        // The consumer given to init does nothing with the messages it gets.
        public void accept(Message msg) {}
      });
    // The class is chosen by name, NETTY or HAWTDISPATCH, so it needs a public no-argument
    // constructor.
    BatchNetwork batchNetwork = (BatchNetwork) Class.forName(network).newInstance();
    // The network is initialised but not started; the caller decides when to call start.
    batchNetwork.init("D1", port, new short[] {0, 1});
    return batchNetwork;
  }

  static int receiverThreads() {
    int count = 0;
    // Counts every live thread in the JVM named exactly "NetworkReceiver", including any left by
    // other tests, which is why callers compare against a count taken before.
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("NetworkReceiver")) count++;
    return count;
  }

  @Test
  public void closedLinksLeaveNoReceiver() throws Exception {
    for (String name : new String[] {NETTY, HAWTDISPATCH}) {
      int port = Servers.freePort();
      BatchNetwork network = network(name, port);
      network.start();
      int before = receiverThreads();
      for (int i = 0; i < 3; i++) {
        Socket peer = new Socket("localhost", port);
        peer.setSoTimeout(5000);
        // Reading one byte of the ack before closing ensures the link was accepted and its batch
        // handled.
        peer.getOutputStream().write(MessageBatchEncoder.encode(FramingTest.batch()));
        // The ack came back.
        assertTrue(peer.getInputStream().read() >= 0);
        peer.close();
      }
      // Polls for up to 5 seconds, in steps of 100 ms, for the count to fall back to its starting
      // value.
      for (int i = 0; i < 50 && receiverThreads() > before; i++) Thread.sleep(100);
      assertEquals(name, before, receiverThreads());
      network.stop();
    }
  }

  @Test
  public void receiverGoesOnAfterABatchItCannotTake() throws Exception {
    // The receiver sits on an unstarted HawtDispatch network; setServer swaps in a TransportServer
    // that only records acks.
    MessageReceiver receiver = new MessageReceiver(network(HAWTDISPATCH, Servers.freePort()));
    // A Vector, because acks are added from the receiver's threads while the test thread reads the
    // size.
    final List<MessageBatchAck> acks = new Vector<MessageBatchAck>();
    receiver.setServer(new TransportServer() {
      public void suspend() {}
      public void resume() {}
      public void close() {}
      public void send(MessageBatchAck ack) {
        acks.add(ack);
      }
    });
    // A callback notification whose size the batch lacks.
    receiver.receive(new MessageBatch((short) 0, Arrays.asList(FramingTest.message(new CallbackNotification())),
                                      new ArrayList<Integer>()));
    // Gives the receiver time to finish with the first batch before the second one arrives.
    Thread.sleep(500);
    // A plain notification whose batch does give its size.
    receiver.receive(new MessageBatch((short) 0, Arrays.asList(FramingTest.message()), Arrays.asList(100)));
    for (int i = 0; i < 50 && acks.isEmpty(); i++) Thread.sleep(100);
    // One ack after both batches shows the receiver went on to handle the second batch.
    assertEquals(1, acks.size());
    receiver.close();
  }

  @Test
  public void smallReceiveWindowSuspendsAndResumes() throws Exception {
    // With a receive window of 200 the receiver has to suspend and resume; passing means all 500
    // callback notifications still arrive in order.
    deliver("callback", HAWTDISPATCH, 500, "-Dexample.kind=callback",
            "-Dcom.talvevik.batchnetwork.maxReceiveWindowSize=200");
  }

  @Test
  public void stopWithThePeerDown() throws Exception {
    for (String network : new String[] {NETTY, HAWTDISPATCH}) {
      Servers servers = new Servers("peer-down", network);
      try {
        // Server 1 is never started, so server 0 is stopped while its peer is unreachable and must
        // still end and print "stopped".
        servers.startSending(10);
        servers.stop(0);
      } finally {
        servers.close();
      }
    }
  }

  static MBeanServerConnection jmx(int port) throws Exception {
    // Standard RMI connector URL of the JVM's remote JMX agent; the connection is not closed here.
    return JMXConnectorFactory.connect(
      new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi")).getMBeanServerConnection();
  }

  @Test
  public void mbeansShowTheNetworkSendersAndReceivers() throws Exception {
    int[] ports = {Servers.freePort(), Servers.freePort()};
    // Without authentication or SSL, and with RMI stubs naming localhost, the test can connect to
    // both processes.
    Servers servers = new Servers("mbeans", HAWTDISPATCH, "-Djava.rmi.server.hostname=localhost",
      "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false");
    try {
      servers.start(1, "-Dcom.sun.management.jmxremote.port=" + ports[1]);
      servers.start(0, "-Dcom.sun.management.jmxremote.port=" + ports[0], "-Dexample.count=10");
      servers.assertReceived(10);
      MBeanServerConnection server0 = jmx(ports[0]);
      // No batch size property is passed, so server 0 should report the default.
      assertEquals(BatchNetwork.DEFAULT_MAX_BATCH_SIZE,
                   server0.getAttribute(new ObjectName("Joram#0:network=BatchNetwork"), "MaxBatchSize"));
      ObjectName sender = new ObjectName("Joram#0:network=BatchNetwork,id=sender1");
      // Every notification was acknowledged; the last ack may be on its way.
      for (int i = 0; i < 50 && ! server0.getAttribute(sender, "WindowSize").equals(0); i++) Thread.sleep(100);
      assertEquals(0, server0.getAttribute(sender, "WindowSize"));
      // The sender also counted no overflowed batches.
      assertEquals(0, server0.getAttribute(sender, "OverflowedBatchCount"));
      // The wildcard matches each receiver MBean on server 1; one link from server 0 gives exactly
      // one.
      Set<ObjectName> receivers = jmx(ports[1]).queryNames(new ObjectName("Joram#1:network=BatchNetwork,id=receiver*"), null);
      assertEquals(1, receivers.size());
      assertEquals(10, jmx(ports[1]).getAttribute(receivers.iterator().next(), "ReceivedMessageCount"));
      servers.stop(0);
      servers.stop(1);
    } finally {
      servers.close();
    }
  }
}
