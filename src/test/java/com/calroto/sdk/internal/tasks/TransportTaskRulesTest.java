/*
 * Runs ConnectTask and AuthTask against a Transport whose connect and authenticate always throw a
 * chosen TransportException. The test counts the attempts and captures the completion callback's
 * outcome. Each task is run by calling run() directly, so the outcome is already set when the call
 * returns and can be asserted at once. JUnit builds a new instance for each test method, so the
 * counter and the outcome slots start empty in every test.
 */
package com.calroto.sdk.internal.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calroto.execution.backoff.BackOff;
import com.calroto.execution.task.RetryingTask;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.transport.client.StatusCode;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportContext;
import com.calroto.transport.client.TransportException;
import com.calroto.transport.config.ServiceConfig;
import com.calroto.transport.thrift.sync.ErrorCode;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The rules ConnectTask and AuthTask apply to transport failures. */
public class TransportTaskRulesTest {
    /**
     * Increased by every call to connect or authenticate on the failing transport.
     */
    private final AtomicInteger attempts = new AtomicInteger();
    /**
     * Slot 0 holds "success" or the failure reason, and slot 1 holds the cause.
     */
    private final Object[] outcome = new Object[2];

    /** A transport whose connect and authenticate fail with the given exception. */
    private Transport failingWith(TransportException failure) {
        // Neither overridden method uses the config, so null is enough.
        ServiceConfig config = null;
        return new Transport(new TransportContext(UUID.randomUUID(), "device", "0", "agent"), config, null, 0, 0, null) {
            @Override public void connect() throws TransportException {
                attempts.incrementAndGet();
                throw failure;
            }

            @Override public int authenticate() throws TransportException {
                attempts.incrementAndGet();
                throw failure;
            }
        };
    }

    /**
     * Records either success or the reason and cause of a failure into outcome.
     */
    private final RetryingTask.CompleteCallback callback = new RetryingTask.CompleteCallback() {
        @Override public void onSuccess() { outcome[0] = "success"; }
        @Override public void onFailure(int reason, Throwable cause) {
            outcome[0] = reason;
            outcome[1] = cause;
        }
    };

    /**
     * With this timeout, a failure that is retried gets exactly two attempts before the task gives
     * up, as the retry test asserts.
     */
    private static BackOff backOff() {
        return new BackOff.Builder().setTimeout(1200).build();
    }

    private void connect(TransportException failure) {
        new ConnectTask(backOff(), callback, null, new ConnectTask.Args(failingWith(failure))).run();
    }

    @Test
    public void anSslPinningFailureIsReportedWithoutRetrying() {
        // An SSL pinning failure ends after one attempt with REASON_ERROR, and the cause is the
        // exact exception that was thrown.
        TransportException pinning = new TransportException(StatusCode.SSL_PINNING_ERROR);
        connect(pinning);
        assertEquals(1, attempts.get());
        assertEquals(RetryingTask.REASON_ERROR, outcome[0]);
        assertSame(pinning, outcome[1]);
    }

    @Test
    public void aMissingDeviceOrSessionFinishesQuietly() {
        // A DEVICE_NOT_FOUND protocol error during connect counts as success after a single
        // attempt.
        connect(new TransportException(StatusCode.PROTOCOL_ERROR, ErrorCode.DEVICE_NOT_FOUND, "no device"));
        assertEquals(1, attempts.get());
        assertEquals("success", outcome[0]);

        // Resets the attempt counter, because it is shared with the ConnectTask run above.
        attempts.set(0);
        new AuthTask(backOff(), callback, null, new AuthTask.Args(failingWith(
                new TransportException(StatusCode.PROTOCOL_ERROR, ErrorCode.SESSION_NOT_FOUND, "no session")))).run();
        assertEquals(1, attempts.get());
        assertEquals("success", outcome[0]);
    }

    @Test
    public void otherFailuresAreRetriedUntilTheBackOffStops() {
        // A connection error is retried. It ends after 2 attempts with REASON_RETRY_LIMIT and the
        // original exception as the cause.
        TransportException unreachable = new TransportException(StatusCode.CONNECTION_ERROR, "refused");
        connect(unreachable);
        assertEquals(2, attempts.get());
        assertEquals(RetryingTask.REASON_RETRY_LIMIT, outcome[0]);
        assertSame(unreachable, outcome[1]);
    }

    @Test
    public void anUnspecifiedAuthenticationErrorStopsAtOnce() {
        // An UNSPECIFIED_ERROR during authentication stops after one attempt, and the cause passed
        // to the callback is a LayerException.
        new AuthTask(backOff(), callback, null, new AuthTask.Args(failingWith(
                new TransportException(StatusCode.PROTOCOL_ERROR, ErrorCode.UNSPECIFIED_ERROR, "failed")))).run();
        assertEquals(1, attempts.get());
        assertEquals(RetryingTask.REASON_ERROR, outcome[0]);
        assertTrue(outcome[1] instanceof LayerException);
    }
}
