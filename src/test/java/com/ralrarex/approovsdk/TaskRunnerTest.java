package com.ralrarex.approovsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// fetches bounded by their timeout, and callbacks that throw
@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    private final DiagnosticLogger logger = new DiagnosticLogger();
    private final TaskRunner runner = new TaskRunner(logger, null, null);

    @Test
    public void fetchPastTimeoutIsPoorNetworkAndFailureIsInternalError() {
        FetchResult late = runner.fetchWithTimeout(100, () -> {
            Thread.sleep(5000);
            return new FetchResult(Approov.TokenFetchStatus.SUCCESS, null);
        });
        assertEquals(Approov.TokenFetchStatus.POOR_NETWORK, late.getStatus());
        FetchResult failed = runner.fetchWithTimeout(1000, () -> {
            throw new IllegalStateException("fault");
        });
        assertEquals(Approov.TokenFetchStatus.INTERNAL_ERROR, failed.getStatus());
    }

    @Test
    public void callbackThatThrowsIsLoggedAndNextStillRuns() throws Exception {
        BlockingQueue<Approov.TokenFetchResult> results = new LinkedBlockingQueue<>();
        Approov.TokenFetchResult result = runner.errorResult(Approov.TokenFetchStatus.NO_NETWORK, false, false);
        runner.deliver(result, r -> {
            throw new IllegalStateException("app fault");
        });
        runner.deliver(result, results::add);
        assertEquals(result, results.poll(10, TimeUnit.SECONDS));
        for (int i = 0; (i < 100) && logger.getEntries().isEmpty(); i++)
            Thread.sleep(50);
        assertTrue(logger.getEntries().get(0).startsWith(ErrorCode.DLE_CALLBACK_HANDLER_EXCEPTION.getCode() + ":"));
    }
}
