package com.talvevik.batchnetwork;

import static com.talvevik.batchnetwork.example.Servers.HAWTDISPATCH;
import static com.talvevik.batchnetwork.example.Servers.NETTY;
import static org.junit.Assert.assertFalse;

import com.talvevik.batchnetwork.example.Servers;

import org.junit.Test;

/**
 * Persistent notifications survive a peer that starts late, a lost link and a crash, on the
 * transaction that keeps its records across runs.
 */
public class RecoveryTest {
  /**
   * Selects TxLogTransaction, whose records outlive a restart of the server.
   */
  static final String TXLOG = "-DTransaction=com.talvevik.txlog.TxLogTransaction";

  /** Server 1 starts after server 0 has sent, then is killed and started again. */
  static void lateAndLostPeer(String name, String network) throws Exception {
    Servers servers = new Servers(name, network, TXLOG);
    try {
      // Server 0 has committed 100 notifications before server 1 exists.
      servers.startSending(100);
      servers.start(1);
      servers.assertReceived(100);
      // A forced kill, so server 1 gets no clean stop.
      servers.kill(1);
      servers.start(1);
      servers.send(100);
      // The log is appended across runs, so 200 means the second 100 followed the first with
      // nothing repeated.
      servers.assertReceived(200);
      servers.stop(0);
      servers.stop(1);
    } finally {
      servers.close();
    }
  }

  @Test
  public void lateAndLostPeerOverNetty() throws Exception {
    lateAndLostPeer("late-netty", NETTY);
  }

  @Test
  public void lateAndLostPeerOverHawtDispatch() throws Exception {
    lateAndLostPeer("late-hawtdispatch", HAWTDISPATCH);
  }

  @Test
  public void crashedSenderSendsItsUnacknowledgedAgain() throws Exception {
    Servers servers = new Servers("crash", NETTY, TXLOG);
    try {
      servers.startSending(100);
      // Killed after the 100 were committed and before any ack, so all must be sent again after
      // the restart.
      servers.kill(0);
      servers.start(0);
      servers.start(1);
      servers.assertReceived(100);
      servers.stop(0);
      servers.stop(1);
    } finally {
      servers.close();
    }
  }

  @Test
  public void txLogTransactionKeepsWhatWasCommitted() throws Exception {
    Servers servers = new Servers("txlog", HAWTDISPATCH, TXLOG);
    try {
      servers.start(1);
      servers.start(0, "-Dexample.count=100");
      servers.assertReceived(100);
      servers.stop(0);
      servers.stop(1);
      // Both come back on what they committed in the first run.
      servers.start(1);
      servers.start(0);
      servers.send(100);
      // The stamps and the example's count came back, and the acks deleted what was delivered.
      servers.assertReceived(200);
      assertFalse(servers.output(1).contains("already delivered"));
      servers.stop(0);
      servers.stop(1);
    } finally {
      servers.close();
    }
  }
}
