/*
 * Delivers a token fetch result to a caller-supplied callback as a Runnable that a TaskRunner can
 * run on any thread; an Exception thrown by the callback is caught and reported to the runner's
 * logger and the Android log, never propagated.
 */
package com.ralrarex.approovsdk;

import android.util.Log;

class CallbackRunnable implements Runnable {
    final Approov.TokenFetchResult result;
    final Approov.TokenFetchCallback callback;
    final TaskRunner taskRunner;

    @Override
    public void run() {

        try {
            this.callback.approovCallback(this.result);
        }
        catch (Exception e) {
            // this will be a user error - so log it and continue
            taskRunner.logger.log(ErrorCode.DLE_CALLBACK_HANDLER_EXCEPTION, e.toString());

            // log instead to the system log
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Captures the full stack trace as text so the system log entry holds more than the
            // one-line toString summary.
            e.printStackTrace(new java.io.PrintStream(out));
            String exceptionDesc = out.toString();
            Log.e("Approov", "Approov.TokenFetchCallback exception: " + e.toString() + " " + exceptionDesc);
        }

    }

    CallbackRunnable(TaskRunner taskRunner, Approov.TokenFetchCallback callback,
                               Approov.TokenFetchResult result) {
        this.taskRunner = taskRunner;
        this.callback = callback;
        this.result = result;
    }

}
