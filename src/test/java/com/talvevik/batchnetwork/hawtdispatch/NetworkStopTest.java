package com.talvevik.batchnetwork.hawtdispatch;

import static org.junit.Assert.assertEquals;

import com.talvevik.batchnetwork.example.Servers;

import fr.dyade.aaa.agent.AgentServer;
import fr.dyade.aaa.agent.Message;
import fr.dyade.aaa.agent.ServerDesc;
import fr.dyade.aaa.util.MemoryTransaction;

import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * A host that lives on after stopping the network hears of no failure of its accepted links.
 */
public class NetworkStopTest {
  @Test
  public void acceptedLinksEndWithTheNetwork() throws Exception {
    final List<Throwable> uncaught = new Vector<Throwable>();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread thread, Throwable error) {
        uncaught.add(error);
      }
    });
    int port = Servers.freePort();
    MemoryTransaction transaction = new MemoryTransaction();
    transaction.init("target/jobs/network-stop");
    AgentServer.init((short) 1, transaction, new ServerDesc[] {new ServerDesc((short) 1, "S1", "localhost", port)},
      new Consumer<Message>() {
        public void accept(Message msg) {}
      });
    HawtDispatchBatchNetwork network = new HawtDispatchBatchNetwork();
    network.init("D1", port, new short[] {1});
    network.start();
    Socket peer = new Socket("localhost", port);
    Thread.sleep(500);
    network.stop();
    // The peer goes after the stop.
    peer.close();
    Thread.sleep(1000);
    Thread.setDefaultUncaughtExceptionHandler(null);
    assertEquals("[]", uncaught.toString());
  }
}
