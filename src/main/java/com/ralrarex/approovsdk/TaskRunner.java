package com.ralrarex.approovsdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// fetcher, backed by a thread
class TaskRunner {

    private int retryDelayMs = 500;             // time to back off after a fetch timeout in milliseconds
    private int callbackPoolSize = 5;           // number of callback executors

    class NamedThreadFactory implements ThreadFactory {
        private String threadName;
        NamedThreadFactory(String threadName) {
            this.threadName = threadName;
        }
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadName);
            thread.setPriority(Thread.MAX_PRIORITY-1);
            return thread;
        }
    }

    private Approov approov = new Approov();
    private ThreadPoolExecutor fetchQueueExecutor;  // a single executor so we don't have more than one in flight at any one time
    private ExecutorService fetchExecutor;          // backing executor when fetching, so we can exit a fetch
    private ExecutorService callbackExecutor;       // backing executor for callbacks
    DiagnosticLogger logger;                       // the logger
    DeviceInfo deviceInfo;                         // the device info
    private AppConfig appConfig;                   // the config


    private String describeException(Throwable e) {
        // put exception into a string buffer
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        e.printStackTrace(new java.io.PrintStream(out));
        String exceptionDesc = out.toString();

        StringBuffer result = new StringBuffer();
        String brief = e.toString();
        if (e.getCause() != null)
            brief = e.getCause().toString();
        int maxSub= brief.length() > 80 ?  80 : brief.length();
        result.append(brief.substring(0, maxSub));

        // add just the package + function name from our namespace
        BufferedReader rdr = new BufferedReader(new StringReader(exceptionDesc));
        boolean eof = false;
        while (!eof) {
            String line = null;
            try {
                line = rdr.readLine();
            }
            catch (IOException e1) {
                logger.log(ErrorCode.DLE_IO_EXCEPTION_STACK_TRACE);
            }

            if (line == null)
                eof = true;
            else {
                if (line.contains("com.ralrarex.approovsdk")) {
                    String reduced = line.replace("at com.ralrarex.approovsdk.", "");
                    reduced = reduced.replace("\t","");
                    result.append("," + reduced);
                }
            }
        }
        return result.toString();
    }

    // produce a fetch result for errors
    Approov.TokenFetchResult errorResult(Approov.TokenFetchStatus status, boolean configDidUpdate, boolean serviceUpdated) {
        return this.approov.new TokenFetchResult(status, "", "", configDidUpdate, serviceUpdated, null);
    }

    // produce a fetch result for success
    Approov.TokenFetchResult successResult(String token, String accountMessageKey, boolean configDidUpdate, boolean serviceUpdated, byte[] measurementConfig) {
        return this.approov.new TokenFetchResult(Approov.TokenFetchStatus.SUCCESS, token, accountMessageKey, configDidUpdate, serviceUpdated, measurementConfig);
    }

    // enqueue the specified fetch, delivering an error result if that fails
    void enqueue(TokenFetcher fetch) {
        try {
            this.fetchQueueExecutor.submit(fetch);
        }
        catch (Exception e) {
            logger.log(ErrorCode.DLE_FETCH_QUEUE_EXCEPTION, e.toString());

            // produce an error
            boolean configDidUpdate = this.appConfig.getConfigState() == AppConfig.ConfigState.Updated;
            boolean serviceUpdated = this.appConfig.isFailoverEnabled();
            Approov.TokenFetchResult fetchResult = this.approov.new TokenFetchResult(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, "", "", configDidUpdate, serviceUpdated, null);
            Approov.TokenFetchCallback callback = fetch.getCallback();
            callbackExecutor.submit(new CallbackRunnable(this, callback, fetchResult));
        }
    }

    // fetch with a timeout - a poor network status is returned if it is interrupted or times out
    FetchResult fetchWithTimeout(long timeoutMs, Callable<FetchResult> fetchCallable) {
        Future<FetchResult> future = this.fetchExecutor.submit(fetchCallable);
        // default to a poor network result
        FetchResult result = new FetchResult(Approov.TokenFetchStatus.POOR_NETWORK, null);
        try {
            // this blocks
            result = future.get(timeoutMs, TimeUnit.MILLISECONDS);
        }
        catch (ExecutionException e) {
            result = new FetchResult(Approov.TokenFetchStatus.INTERNAL_ERROR, null);
            boolean interruptResult = future.cancel(true);   // true means interrupt
            logger.log(ErrorCode.DLE_FETCH_EXCEPTION, interruptResult + ", " + describeException(e));
            Log.e("Approov", "InternalError:" + describeException(e));
        }
        catch(InterruptedException e) {
            // something interrupted the fetch request
            boolean interruptResult = future.cancel(true);
            logger.log(ErrorCode.DLE_FETCH_INTERRUPTED, interruptResult + ", " + e.toString());
        }
        catch (TimeoutException e) {
            // took too long to fetch
            // interrupt the fetch and wait
            boolean interruptResult = future.cancel(true);
            logger.log(ErrorCode.DLE_FETCH_TIMEOUT, interruptResult + ", " + e.toString());
            try {
                Thread.sleep(this.retryDelayMs);
            }
            catch (InterruptedException e1) {
                // can ignore
            }
        }

        return result;
    }

    // deliver the result back through a special executor
    void deliver(Approov.TokenFetchResult fetchResult, Approov.TokenFetchCallback callback) {
        this.callbackExecutor.submit(new CallbackRunnable(this, callback, fetchResult));
    }

    void updateDependencies(AppConfig config, DeviceInfo deviceInfo) {
        this.appConfig = config;
        this.deviceInfo = deviceInfo;
    }

    // ctor
    TaskRunner(DiagnosticLogger logger, AppConfig config, DeviceInfo deviceInfo) {
        this.logger = logger;
        this.appConfig = config;
        this.deviceInfo = deviceInfo;

        // executor for fetch requests
        this.fetchQueueExecutor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("Approov-Fetch-Queue-Executor"),
                new ThreadPoolExecutor.AbortPolicy());      // throw rejected exceptions

        // executor that will run a single fetch - so we can stop any current one
        this.fetchExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Approov-Fetch-Executor"));

        // executor for callbacks
        this.callbackExecutor = Executors.newFixedThreadPool(this.callbackPoolSize, new NamedThreadFactory("Approov-Callback"));

    }

}
