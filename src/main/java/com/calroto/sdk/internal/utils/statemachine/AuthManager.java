/*
 * Drives sign-in and sign-out through the State enum, running the network steps as tasks on a
 * private TaskExecutor and reporting outcomes through the Callback. authenticate either resumes a
 * valid persisted session or starts an AuthTask. The Authentication's challenge listener then
 * moves the state to AUTHENTICATING_AWAITING_API_ANSWER, answerChallenge runs an AnswerTask, and
 * that task's success launches a fresh AuthTask whose success, with a valid session, yields
 * AUTHENTICATED. deauthenticate runs a DeauthTask that clears the session. Public transitions hold
 * stateLock, and each AtomicReference limits its task kind to one at a time.
 */
package com.calroto.sdk.internal.utils.statemachine;

import com.calroto.execution.backoff.BackOff;
import com.calroto.execution.executor.TaskExecutor;
import com.calroto.execution.task.RetryingTask;
import com.calroto.execution.task.SimpleTask;
import com.calroto.execution.task.Task;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.tasks.AnswerTask;
import com.calroto.sdk.internal.tasks.AuthTask;
import com.calroto.sdk.internal.tasks.DeauthTask;
import com.calroto.transport.auth.AuthPersistence;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.auth.ChallengeListener;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;
import com.calroto.transport.thrift.sync.ErrorCode;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AuthManager extends StateMachine<AuthManager.State, AuthManager.Callback> {
    /**
     * Shared builder: each startAuthTask call builds a new BackOff from it, with a timeout of
     * 600000, for the retrying AuthTask.
     */
    private static final BackOff.Builder authTaskOptions = (new BackOff.Builder()).setTimeout(600000);

    /**
     * Serializes authenticate, deauthenticate, retryPendingStep and answerChallenge, so each reads
     * and changes the state as one step.
     */
    private final Object stateLock = new Object();
    private final TaskExecutor taskExecutor;
    private final Transport transport;
    private final Authentication authentication;
    /**
     * Each of these references holds the single in-flight task of its kind, or null. The task's
     * completion callback clears it in a finally block, and awaitTask polls for that before a new
     * task of the same kind is launched.
     */
    private final AtomicReference<AuthTask> authTaskRef = new AtomicReference<>(null);
    final AtomicReference<AnswerTask> answerTaskRef = new AtomicReference<>(null);
    private final AtomicReference<DeauthTask> deauthTaskRef = new AtomicReference<>(null);

    /**
     * Hooks implemented by the owner. A false answer from shouldAuthenticate parks a request in an
     * AWAITING_API_CONNECTION state until retryPendingStep is called.
     */
    public interface Callback {
        boolean shouldAuthenticate();

        void onSessionExpired();

        void onChallenge(String nonce);

        void onAuthenticated(String userId, UUID layerUserId, AuthManager.AuthType authType);

        void onDeauthenticated(UUID layerUserId);

        void onError(LayerException exception);
    }

    public enum AuthType {
        NEW,
        RESUME;

        public static AuthType[] valuesCopy() {
            return (AuthType[]) values().clone();
        }
    }

    public enum State {
        AUTHENTICATING,
        AUTHENTICATING_AWAITING_API_CONNECTION,
        AUTHENTICATING_AWAITING_TASK_AUTH,
        AUTHENTICATING_AWAITING_API_ANSWER,
        AUTHENTICATING_AWAITING_TASK_ANSWER,
        AUTHENTICATED,
        DEAUTHENTICATING,
        DEAUTHENTICATING_AWAITING_API_CONNECTION,
        DEAUTHENTICATING_AWAITING_TASK_DEAUTH,
        DEAUTHENTICATED;

        public static State[] valuesCopy() {
            return (State[]) values().clone();
        }
    }

    public AuthManager(Transport transport, Authentication authentication) {
        this.taskExecutor = new TaskExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue());
        this.transport = transport;
        this.authentication = authentication;
        // Lets the Authentication report a challenge. The state moves to
        // AUTHENTICATING_AWAITING_API_ANSWER, the only state in which answerChallenge acts. If the
        // callback throws, the state falls back to DEAUTHENTICATED and an UNKNOWN error is
        // reported.
        authentication.setChallengeListener(new ChallengeListener() {
            @Override
            public final void onChallenge(String nonce) {
                try {
                    AuthManager.this.setState(AuthManager.State.AUTHENTICATING_AWAITING_API_ANSWER);
                    AuthManager.this.callback.onChallenge(nonce);
                } catch (Exception e) {
                    AuthManager.this.setState(AuthManager.State.DEAUTHENTICATED);
                    AuthManager.this.callback.onError(new LayerException(LayerException.Type.UNKNOWN, "Could not handle challenge", e));
                }
            }
        });
        // The starting state follows isAuthenticated. setState invokes no callback, so this works
        // before setCallback has been called.
        if (this.isAuthenticated()) {
            this.setState(AuthManager.State.AUTHENTICATED);
        } else {
            this.setState(AuthManager.State.DEAUTHENTICATED);
        }
    }

    /**
     * Acts only from a settled state, AUTHENTICATED or DEAUTHENTICATED; any in-progress state is
     * returned unchanged. A persisted session with both ids resumes at once with AuthType.RESUME
     * and no task. Otherwise the state passes through AUTHENTICATING. If the callback allows work
     * now, startAuthTask returns AUTHENTICATING_AWAITING_TASK_AUTH, or DEAUTHENTICATED if the
     * launch fails. If it does not, the request parks in AUTHENTICATING_AWAITING_API_CONNECTION
     * and onSessionExpired is reported.
     */
    public final AuthManager.State authenticate() {
        synchronized (this.stateLock) {
            AuthManager.State currentState = this.getState();
            switch (currentState) {
                case AUTHENTICATED:
                case DEAUTHENTICATED:
                    Authentication.Session session = this.getSession();
                    if (isSessionValid(session)) {
                        State resumedState = this.setState(AuthManager.State.AUTHENTICATED);
                        this.callback.onAuthenticated(session.getUserId(), session.getLayerUserId(), AuthManager.AuthType.RESUME);
                        return resumedState;
                    }

                    this.setState(AuthManager.State.AUTHENTICATING);
                    if (this.callback.shouldAuthenticate()) {
                        return this.startAuthTask();
                    }

                    AuthManager.State newState = this.setState(AuthManager.State.AUTHENTICATING_AWAITING_API_CONNECTION);
                    this.callback.onSessionExpired();
                    return newState;
                default:
                    return currentState;
            }
        }
    }

    /**
     * Mirrors authenticate. Without a valid session there is nothing to end, so the state settles
     * at DEAUTHENTICATED with no callback. With one, it either starts the DeauthTask or parks in
     * DEAUTHENTICATING_AWAITING_API_CONNECTION after onSessionExpired.
     */
    public final synchronized State deauthenticate() {
        synchronized (this.stateLock) {
            AuthManager.State currentState = this.getState();
            switch (currentState) {
                case AUTHENTICATED:
                case DEAUTHENTICATED:
                    Authentication.Session session = this.getSession();
                    if (!isSessionValid(session)) {
                        return this.setState(AuthManager.State.DEAUTHENTICATED);
                    } else {
                        this.setState(AuthManager.State.DEAUTHENTICATING);
                        if (this.callback.shouldAuthenticate()) {
                            return this.startDeauthTask();
                        } else {
                            AuthManager.State newState = this.setState(AuthManager.State.DEAUTHENTICATING_AWAITING_API_CONNECTION);
                            this.callback.onSessionExpired();
                            return newState;
                        }
                    }
                default:
                    return currentState;
            }
        }
    }

    /**
     * Resumes whichever request was parked for lack of a connection by launching its task. Called
     * from any other state, it changes nothing.
     */
    public final AuthManager.State retryPendingStep() {
        synchronized (this.stateLock) {
            AuthManager.State currentState = this.getState();
            switch (currentState) {
                case AUTHENTICATING_AWAITING_API_CONNECTION:
                    return this.startAuthTask();
                case DEAUTHENTICATING_AWAITING_API_CONNECTION:
                    return this.startDeauthTask();
                default:
                    return currentState;
            }
        }
    }

    /**
     * First waits out any earlier AnswerTask. On success the AnswerTask starts a new AuthTask to
     * finish signing in; on failure the state drops to DEAUTHENTICATED and onError is reported.
     */
    public final AuthManager.State answerChallenge(String identityToken) {
        synchronized (this.stateLock) {
            AuthManager.State currentState = this.getState();
            switch (currentState) {
                case AUTHENTICATING_AWAITING_API_ANSWER:
                    awaitTask(this.answerTaskRef);
                    AnswerTask task = new AnswerTask(new SimpleTask.CompleteCallback() {
                        @Override
                        public final void onSuccess() {
                            try {
                                AuthManager.this.startAuthTask();
                            } finally {
                                AuthManager.this.answerTaskRef.set(null);
                            }
                        }

                        @Override
                        public final void onFailure(Throwable cause) {
                            try {
                                AuthManager.this.setState(AuthManager.State.DEAUTHENTICATED);
                                AuthManager.this.callback.onError(AuthManager.toLayerException(cause, "Could not answer challenge"));
                            } finally {
                                AuthManager.this.answerTaskRef.set(null);
                            }
                        }
                    }, new AnswerTask.Args(this.authentication, identityToken));
                    // The compareAndSet fails only if another task was stored after awaitTask
                    // returned. That case is reported as a launch failure rather than queued.
                    if (this.answerTaskRef.compareAndSet(null, task)) {
                        this.taskExecutor.execute(task);
                        return this.setState(AuthManager.State.AUTHENTICATING_AWAITING_TASK_ANSWER);
                    } else {
                        AuthManager.State newState = this.setState(AuthManager.State.DEAUTHENTICATED);
                        this.callback.onError(new LayerException(LayerException.Type.FAILED_TO_AUTHENTICATE, "Could not launch challenge answer task"));
                        return newState;
                    }
                default:
                    return currentState;
            }
        }
    }

    public final UUID getLayerUserId() {
        Authentication.Session session = this.getSession();
        return session == null ? null : session.getLayerUserId();
    }

    public final String getUserId() {
        Authentication.Session session = this.getSession();
        return session == null ? null : session.getUserId();
    }

    /**
     * Checks only the persisted user id, a looser test than isSessionValid, which also needs the
     * layer user id.
     */
    public final boolean isAuthenticated() {
        return this.getUserId() != null;
    }

    /**
     * Clears the persisted session when persistence exists and returns whether it did. It is the
     * AuthTask's clearSession hook and runs after every DeauthTask outcome.
     */
    public final boolean onProgressStarted() {
        if (this.authentication != null && this.authentication.getPersistence() != null) {
            this.authentication.clearSession();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores null TLS credentials when persistence exists and returns whether it did. It is the
     * AuthTask's reauthenticate hook.
     */
    public final boolean onProgressEnded() {
        if (this.authentication != null && this.authentication.getPersistence() != null) {
            this.authentication.getPersistence().saveTLSCredentials(null);
            return true;
        } else {
            return false;
        }
    }

    private Authentication.Session getSession() {
        if (this.authentication == null) {
            return null;
        } else {
            AuthPersistence persistence = this.authentication.getPersistence();
            return persistence == null ? null : persistence.getSession();
        }
    }

    private static boolean isSessionValid(Authentication.Session session) {
        return session != null && session.getLayerUserId() != null && session.getUserId() != null;
    }

    /**
     * Blocks the calling thread, polling every 10 ms, until the running task's callback clears the
     * reference; an interrupt does not end the wait. Public callers reach this point while holding
     * stateLock.
     */
    private static void awaitTask(AtomicReference<? extends Task> taskRef) {
        while (taskRef.get() != null) {
            try {
                TimeUnit.MILLISECONDS.sleep(10L);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Builds an AuthTask with the retry options and routes its progress hooks to the session
     * helpers. It launches the task only if no other AuthTask is stored, returning
     * AUTHENTICATING_AWAITING_TASK_AUTH. It is also called from the AnswerTask's success callback,
     * outside stateLock.
     */
    protected final AuthManager.State startAuthTask() {
        awaitTask(this.authTaskRef);
        AuthTask task = new AuthTask(authTaskOptions.build(), new RetryingTask.CompleteCallback() {
            @Override
            public final void onSuccess() {
                try {
                    // The state becomes AUTHENTICATED only when the task left a session with both
                    // ids. Otherwise this callback changes neither the state nor the owner and
                    // only frees the slot.
                    Authentication.Session session = AuthManager.this.getSession();
                    if (AuthManager.isSessionValid(session)) {
                        AuthManager.this.setState(AuthManager.State.AUTHENTICATED);
                        AuthManager.this.callback.onAuthenticated(session.getUserId(), session.getLayerUserId(), AuthManager.AuthType.NEW);
                    }
                } finally {
                    AuthManager.this.authTaskRef.set(null);
                }
            }

            @Override
            public final void onFailure(int reason, Throwable cause) {
                try {
                    AuthManager.this.setState(AuthManager.State.DEAUTHENTICATED);
                    AuthManager.this.callback.onError(AuthManager.toLayerException(cause, "Could not authenticate"));
                } finally {
                    AuthManager.this.authTaskRef.set(null);
                }
            }
        }, new AuthTask.ProgressCallback() {
            // Maps the task's progress hooks onto onProgressStarted, which drops the stored
            // session, and onProgressEnded, which nulls the stored TLS credentials.
            @Override
            public final void clearSession() {
                AuthManager.this.onProgressStarted();
            }

            @Override
            public final void reauthenticate() {
                AuthManager.this.onProgressEnded();
            }
        }, new AuthTask.Args(this.transport));
        if (this.authTaskRef.compareAndSet(null, task)) {
            this.taskExecutor.execute(task);
            return this.setState(AuthManager.State.AUTHENTICATING_AWAITING_TASK_AUTH);
        } else {
            AuthManager.State newState = this.setState(AuthManager.State.DEAUTHENTICATED);
            this.callback.onError(new LayerException(LayerException.Type.FAILED_TO_AUTHENTICATE, "Could not launch authentication task"));
            return newState;
        }
    }

    /**
     * Reads the session only after waiting for any earlier DeauthTask, because that task clears
     * it. With no valid session left, the result is DEAUTHENTICATED and nothing is launched.
     */
    private AuthManager.State startDeauthTask() {
        awaitTask(this.deauthTaskRef);
        Authentication.Session session = this.getSession();
        if (!isSessionValid(session)) {
            return this.setState(AuthManager.State.DEAUTHENTICATED);
        } else {
            // The ids are captured now because both callbacks clear the session before reporting,
            // and onDeauthenticated still needs the layer user id.
            final UUID layerUserId = session.getLayerUserId();
            final String userId = session.getUserId();
            DeauthTask task = new DeauthTask(new SimpleTask.CompleteCallback() {
                @Override
                public final void onSuccess() {
                    try {
                        // The failure path clears the session as well, so the stored session is
                        // gone whether or not the task succeeded.
                        AuthManager.this.onProgressStarted();
                        AuthManager.this.setState(AuthManager.State.DEAUTHENTICATED);
                        AuthManager.this.callback.onDeauthenticated(layerUserId);
                    } finally {
                        AuthManager.this.deauthTaskRef.set(null);
                    }
                }

                @Override
                public final void onFailure(Throwable cause) {
                    try {
                        AuthManager.this.onProgressStarted();
                        AuthManager.this.setState(AuthManager.State.DEAUTHENTICATED);
                        AuthManager.this.callback.onError(AuthManager.toLayerException(cause, "Could not deauthenticate"));
                    } finally {
                        AuthManager.this.deauthTaskRef.set(null);
                    }
                }
            }, new DeauthTask.Args(this.transport));
            if (this.deauthTaskRef.compareAndSet(null, task)) {
                this.taskExecutor.execute(task);
                return this.setState(AuthManager.State.DEAUTHENTICATING_AWAITING_TASK_DEAUTH);
            } else {
                AuthManager.State newState = this.setState(AuthManager.State.DEAUTHENTICATED);
                this.callback.onError(new LayerException(LayerException.Type.FAILED_TO_AUTHENTICATE, "Could not launch deauthentication task"));
                return newState;
            }
        }
    }

    /**
     * Wraps a failure in a LayerException, using the transport error code when one is available.
     */
    static LayerException toLayerException(Throwable cause, String message) {
        // Example: a TransportException carrying an error code yields the type that fromErrorCode
        // picks for the code's value. A TransportException without a code, any other throwable, or
        // null yields UNKNOWN.
        if (cause instanceof TransportException) {
            ErrorCode code = ((TransportException) cause).getErrorCode();
            if (code != null) {
                return new LayerException(LayerException.Type.fromErrorCode(code.getValue()), message, cause);
            }
        }
        return new LayerException(LayerException.Type.UNKNOWN, message, cause);
    }
}
