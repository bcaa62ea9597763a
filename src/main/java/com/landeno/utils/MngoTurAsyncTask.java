/*
 * Runs a Runnable on AsyncTask's shared pool, in parallel with other tasks.
 */
package com.landeno.utils;

import android.os.AsyncTask;

public class MngoTurAsyncTask {

    public static void runAsyncParallel(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
