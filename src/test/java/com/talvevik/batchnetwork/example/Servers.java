package com.talvevik.batchnetwork.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Servers 0 and 1, each an Example process of its own playing the host, on free ports of
 * localhost, in target/jobs/NAME. close kills what is still running.
 */
public class Servers implements AutoCloseable {
  public static final String NETTY = "com.talvevik.batchnetwork.netty.NettyBatchNetwork";
  public static final String HAWTDISPATCH = "com.talvevik.batchnetwork.hawtdispatch.HawtDispatchBatchNetwork";

  public final File dir;
  private List<String> props;
  private String network;
  private int[] ports = new int[2];
  private Process[] processes = new Process[2];

  public Servers(String name, String network, String... props) throws IOException {
    dir = new File("target/jobs/" + name).getAbsoluteFile();
    // Removes the previous run's logs and stores, so each test starts empty.
    delete(dir);
    dir.mkdirs();
    this.props = new ArrayList<String>(Arrays.asList(props));
    this.network = network;
    ports[0] = freePort();
    ports[1] = freePort();
  }

  public static int freePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  static void delete(File file) {
    // listFiles is null for a plain file or a missing path, which ends the recursion.
    File[] files = file.listFiles();
    if (files != null)
      for (File child : files) delete(child);
    file.delete();
  }

  /** Starts the server with the shared properties and these, and waits until it has started. */
  public void start(int sid, String... more) throws Exception {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + "/bin/java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.addAll(props);
    command.addAll(Arrays.asList(more));
    // Example takes the network class, its own id, then the ports of servers 0 and 1.
    command.addAll(Arrays.asList(Example.class.getName(), network, "" + sid, "" + ports[0], "" + ports[1]));
    processes[sid] = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
      .redirectOutput(Redirect.appendTo(log(sid))).start();
    // False when the process ended or 30 seconds passed without the line.
    assertTrue(await(sid, "server " + sid + " started", 30000));
  }

  /** Starts server 0, which sends count notifications, and waits until they are committed. */
  public void startSending(int count) throws Exception {
    start(0, "-Dexample.count=" + count);
    assertTrue(await(0, "sent " + count, 10000));
    Thread.sleep(1500);
  }

  public File log(int sid) {
    return new File(dir, "s" + sid + ".log");
  }

  public String output(int sid) throws IOException {
    // Empty until the server has written its log.
    return log(sid).exists() ? new String(Files.readAllBytes(log(sid).toPath()), StandardCharsets.UTF_8) : "";
  }

  /** Waits until the server's output holds text, or the time is up, or the server ended. */
  public boolean await(int sid, String text, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (! output(sid).contains(text)) {
      // Gives up early once the server has ended, so a failed start does not wait out the time.
      if (System.currentTimeMillis() > end || ! processes[sid].isAlive()) return false;
      Thread.sleep(100);
    }
    return true;
  }

  /** The sequence numbers of the notifications that server 1 printed, in order. */
  public List<Integer> received() throws IOException {
    List<Integer> list = new ArrayList<Integer>();
    // (?m) lets ^ match at each line, so each "got N " line counts once.
    Matcher matcher = Pattern.compile("(?m)^got (\\d+) ").matcher(output(1));
    while (matcher.find()) list.add(Integer.valueOf(matcher.group(1)));
    return list;
  }

  /** Waits until server 1 has count notifications, then checks that they are 0 to count - 1. */
  public void assertReceived(int count) throws Exception {
    // The wait's result is ignored; a missing notification fails the equality check below.
    await(1, "got " + (count - 1) + " total", 60000);
    // Lets late duplicates reach the log, so the equality check catches them.
    Thread.sleep(500);
    List<Integer> expected = new ArrayList<Integer>();
    for (int i = 0; i < count; i++) expected.add(i);
    assertEquals(expected, received());
  }

  /** Asks server 0 to send count more notifications. */
  public void send(int count) throws IOException {
    // Server 0 reads the count from its file send0; each call overwrites it.
    Files.write(new File(dir, "send0").toPath(), ("" + count).getBytes(StandardCharsets.UTF_8));
  }

  /** Stops the server through its file stop<id> and checks that it ended. */
  public void stop(int sid) throws Exception {
    new File(dir, "stop" + sid).createNewFile();
    // Fails if the server has not ended within 60 seconds of its stop file.
    assertTrue("server " + sid + " stopped", processes[sid].waitFor(60, TimeUnit.SECONDS));
    assertTrue(output(sid).contains("stopped"));
  }

  public void kill(int sid) throws Exception {
    // waitFor makes sure the process is gone before the same id is started again.
    processes[sid].destroyForcibly().waitFor();
  }

  public void close() throws Exception {
    // Null for a server never started.
    for (Process process : processes)
      if (process != null) process.destroyForcibly().waitFor();
  }
}
