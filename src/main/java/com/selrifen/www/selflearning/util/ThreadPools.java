/*
 * Lazily creates one cached thread pool, shared by all callers, using checks before and inside the
 * class lock.
 */
package com.selrifen.www.selflearning.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {

    private static ExecutorService executor;


    public static ExecutorService getExecutor(){
        if (executor == null){
            synchronized (ThreadPools.class){
                if (executor == null){
                    // A cached pool creates threads on demand and reuses idle ones; nothing here
                    // shuts it down.
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        return executor;
    }
}
