package com.milerio.atc.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for hardware and network work that must stay off the main thread.
 */
public class ThreadUtil {
    private static final ThreadUtil INSTANCE = new ThreadUtil();
    private final ExecutorService exService = Executors.newCachedThreadPool();

    public static ThreadUtil getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExService() {
        return exService;
    }
}
