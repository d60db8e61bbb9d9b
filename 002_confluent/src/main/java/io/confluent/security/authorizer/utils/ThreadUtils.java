/*
 * Helper that builds thread factories which give their threads numbered names.
 */
package io.confluent.security.authorizer.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

  /**
   * Threads named by the pattern with a counter from 0 (for example "reader-%d").
   */
  public static ThreadFactory createThreadFactory(String pattern, boolean daemon) {
    // There is one counter per factory, shared by all its threads. It is atomic, so threads
    // created concurrently still get distinct numbers, for example reader-0, then reader-1.
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, String.format(pattern, count.getAndIncrement()));
      thread.setDaemon(daemon);
      return thread;
    };
  }
}
