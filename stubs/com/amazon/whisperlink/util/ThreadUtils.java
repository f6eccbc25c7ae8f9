package com.amazon.whisperlink.util;

/**
 * Stand-in for the platform library's thread helpers.
 */
public class ThreadUtils {

    public static void runInWorker(Runnable task) {
        new Thread(task, "WPWorker").start();
    }

    /** Sleeps for ms milliseconds; an interrupt ends the sleep quietly. */
    public static void sleepQuitely(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
