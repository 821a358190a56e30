/*
 * Makes threads for an executor, named name-N with N counted from 1 for each factory, and made
 * daemons or not as the constructor was told.
 */
package com.talvevik.batchnetwork;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after name, numbered, and daemons as told.
 */
public class MyThreadFactory implements ThreadFactory {
  private String name;
  private boolean daemon;
  private AtomicInteger count = new AtomicInteger();

  public MyThreadFactory(String name, boolean daemon) {
    this.name = name;
    this.daemon = daemon;
  }

  public Thread newThread(Runnable runnable) {
    // incrementAndGet gives each call its own number even when calls come at once, so the names
    // run name-1, name-2 and on.
    Thread t = new Thread(runnable, name + '-' + count.incrementAndGet());
    t.setDaemon(daemon);
    return t;
  }
}
