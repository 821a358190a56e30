package com.talvevik.batchnetwork.hawtdispatch;

import static org.junit.Assert.assertEquals;

import com.talvevik.batchnetwork.BatchNetwork;
import com.talvevik.batchnetwork.DeliveryTest;
import com.talvevik.batchnetwork.example.Servers;

import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * A host that lives on after stopping the network hears of no failure of its accepted links.
 */
public class NetworkStopTest {
  @Test
  public void acceptedLinksEndWithTheNetwork() throws Exception {
    final List<Throwable> uncaught = new Vector<Throwable>();
    // The default handler receives what any thread fails with, including the network's own
    // threads.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread thread, Throwable error) {
        uncaught.add(error);
      }
    });
    int port = Servers.freePort();
    BatchNetwork network = DeliveryTest.network(Servers.HAWTDISPATCH, port);
    network.start();
    Socket peer = new Socket("localhost", port);
    // Gives the network time to accept the link before it stops.
    Thread.sleep(500);
    network.stop();
    // The peer goes after the stop.
    peer.close();
    Thread.sleep(1000);
    // Reset so later tests keep the usual handling.
    Thread.setDefaultUncaughtExceptionHandler(null);
    // Compared as a string so a failure shows the errors.
    assertEquals("[]", uncaught.toString());
  }
}
