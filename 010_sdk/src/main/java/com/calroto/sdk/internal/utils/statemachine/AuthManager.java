/*
 * Drives sign-in and sign-out through a state machine over State, running each network step as a
 * task on a private executor. authenticate and deauthenticate first check the stored session. A
 * complete session resolves at once; otherwise a task is launched, or the call waits in an
 * AWAITING_API_CONNECTION state until onApiConnected. A server challenge arrives through the
 * ChallengeListener, moves the machine to AUTHENTICATING_AWAITING_API_ANSWER, and is finished by
 * answerChallenge. Public transitions are serialized on stateLock. Each task's AtomicReference
 * holds the task from launch until its callback clears it, and only then can the next task of that
 * kind be launched.
 */
package com.calroto.sdk.internal.utils.statemachine;

import com.calroto.common.concurrent.TaskExecutor;
import com.calroto.common.request.RequestOptions;
import com.calroto.common.tasks.BasicTask;
import com.calroto.common.tasks.RetryingTask;
import com.calroto.common.tasks.Task;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.tasks.AnswerTask;
import com.calroto.sdk.internal.tasks.AuthTask;
import com.calroto.sdk.internal.tasks.DeauthTask;
import com.calroto.transport.auth.Authentication;
import com.calroto.transport.auth.ChallengeListener;
import com.calroto.transport.auth.SessionStore;
import com.calroto.transport.auth.StoredSession;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;
import com.calroto.transport.thrift.sync.ErrorCode;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AuthManager extends StateMachine<AuthManager.State, AuthManager.Callback> {
    /**
     * A single shared builder; launchAuthTask calls build() on it for each new AuthTask.
     */
    private static final RequestOptions.Builder requestOptions = new RequestOptions.Builder().setTimeout(600000);

    private final Transport transport;
    private final Authentication authentication;
    /**
     * Each of the three task references holds its running task from launch until that task's
     * success or failure callback sets it back to null; awaitTaskCompletion polls on this.
     */
    private final AtomicReference<AuthTask> authTask = new AtomicReference<AuthTask>(null);
    final AtomicReference<AnswerTask> answerTask = new AtomicReference<AnswerTask>(null);
    private final AtomicReference<DeauthTask> deauthTask = new AtomicReference<DeauthTask>(null);
    /**
     * Guards every public transition method, so reading the state and changing it happen as one
     * step.
     */
    private final Object stateLock = new Object();
    /**
     * Runs every auth, answer and deauth task started by this class.
     */
    private final TaskExecutor executor = new TaskExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public AuthManager(Transport transport, final Authentication authentication) {
        this.transport = transport;
        this.authentication = authentication;

        // The server's challenge nonce waits for an identity token from the app
        authentication.setChallengeListener(new ChallengeListener() {
            @Override
            public void onChallenge(String nonce) {
                try {
                    // The state is changed before the app is told, so an answerChallenge call made
                    // from inside onChallenge already finds AUTHENTICATING_AWAITING_API_ANSWER.
                    setState(State.AUTHENTICATING_AWAITING_API_ANSWER);
                    callback.onChallenge(nonce);
                } catch (Exception e) {
                    setState(State.DEAUTHENTICATED);
                    callback.onError(new LayerException(LayerException.Type.UNKNOWN, "Could not handle challenge", e));
                }
            }
        });

        // The starting state depends only on a stored user ID, whereas authenticate also needs a
        // Layer user ID before it resumes a session.
        if (isAuthenticated()) {
            setState(State.AUTHENTICATED);
        } else {
            setState(State.DEAUTHENTICATED);
        }
    }

    /**
     * Acts only in AUTHENTICATED or DEAUTHENTICATED. Any in-progress state is returned unchanged,
     * so repeated calls never start a second attempt. The result is the state reached when the
     * call returns, not the final outcome.
     */
    public final State authenticate() {
        synchronized (stateLock) {
            State state = getState();
            switch (state) {
                case AUTHENTICATED:
                case DEAUTHENTICATED:
                    Authentication.Session s = getSession();
                    // A stored session with both IDs is resumed without a network call and
                    // reported with AuthType.RESUME, even when the machine is already
                    // AUTHENTICATED.
                    if (isSessionValid(s)) {
                        state = setState(State.AUTHENTICATED);
                        callback.onAuthenticated(s.getUserId(), s.getLayerUserId(), AuthType.RESUME);
                        return state;
                    }
                    // AUTHENTICATING is only a passing state: it is replaced at once by the task
                    // state or by the wait for a connection.
                    setState(State.AUTHENTICATING);
                    if (callback.canAuthenticate()) {
                        state = launchAuthTask();
                    } else {
                        // From this state, onApiConnected later launches the deferred auth task.
                        state = setState(State.AUTHENTICATING_AWAITING_API_CONNECTION);
                        callback.onConnectRequired();
                    }
                    break;
            }
            return state;
        }
    }

    /**
     * Mirrors authenticate. Without a complete stored session there is nothing to end, so the
     * machine settles in DEAUTHENTICATED with no network call and no onDeauthenticated callback.
     */
    public final synchronized State deauthenticate() {
        synchronized (stateLock) {
            State state = getState();
            switch (state) {
                case AUTHENTICATED:
                case DEAUTHENTICATED:
                    Authentication.Session s = getSession();
                    if (!isSessionValid(s)) {
                        state = setState(State.DEAUTHENTICATED);
                        break;
                    }
                    setState(State.DEAUTHENTICATING);
                    // When the client is not ready, sign-out waits in
                    // DEAUTHENTICATING_AWAITING_API_CONNECTION until onApiConnected is called.
                    if (callback.canAuthenticate()) {
                        state = launchDeauthTask();
                    } else {
                        state = setState(State.DEAUTHENTICATING_AWAITING_API_CONNECTION);
                        callback.onConnectRequired();
                    }
                    break;
            }
            return state;
        }
    }

    /**
     * Resumes whichever operation was deferred for lack of a connection. In every other state the
     * call does nothing and returns the current state.
     */
    public final State onApiConnected() {
        synchronized (stateLock) {
            State state = getState();
            switch (state) {
                case DEAUTHENTICATING_AWAITING_API_CONNECTION:
                    state = launchDeauthTask();
                    break;
                case AUTHENTICATING_AWAITING_API_CONNECTION:
                    state = launchAuthTask();
                    break;
            }
            return state;
        }
    }

    /**
     * Answers Layer's auth challenge.  Use when authenticating using an identity token.
     *
     * @param answer Identity token
     * @return New state
     */
    public final State answerChallenge(String answer) {
        // Ignored unless a challenge is pending; from any other state the answer is dropped and
        // the current state is returned.
        synchronized (stateLock) {
            State state = getState();
            switch (state) {
                case AUTHENTICATING_AWAITING_API_ANSWER: {
                    // Blocks, while holding stateLock, until an earlier answer task has cleared
                    // its reference.
                    awaitTaskCompletion(answerTask);

                    AnswerTask task = new AnswerTask(new RetryingTask.Callback() {
                        @Override
                        public void onSuccess() {
                            try {
                                Authentication.Session s = getSession();
                                // Only a session holding both IDs moves the machine to
                                // AUTHENTICATED; otherwise the state is left as it is.
                                if (isSessionValid(s)) {
                                    setState(State.AUTHENTICATED);
                                    callback.onAuthenticated(s.getUserId(), s.getLayerUserId(), AuthType.NEW);
                                }
                            } finally {
                                // The reference is cleared in finally, so an exception from an app
                                // callback still frees the slot for the next awaitTaskCompletion.
                                answerTask.set(null);
                            }
                        }

                        @Override
                        public void onFailure(int webTaskId, Throwable exception) {
                            try {
                                setState(State.DEAUTHENTICATED);
                                LayerException e;
                                // A TransportException that carries an ErrorCode keeps that code's
                                // type; any other failure is reported as UNKNOWN.
                                if (exception instanceof TransportException) {
                                    TransportException transportException = (TransportException) exception;
                                    ErrorCode code = transportException.getErrorCode();
                                    if (code != null) {
                                        e = new LayerException(LayerException.Type.fromErrorCode(code.getValue()), "Failed to authenticate", exception);
                                    } else {
                                        e = new LayerException(LayerException.Type.UNKNOWN, "Failed to authenticate", exception);
                                    }
                                } else {
                                    e = new LayerException(LayerException.Type.UNKNOWN, "Failed to authenticate", exception);
                                }
                                callback.onError(e);
                            } finally {
                                answerTask.set(null);
                            }
                        }
                    }, new AnswerTask.Args(authentication, answer));

                    // compareAndSet claims the slot only if it is still empty. If another answer
                    // task already holds it, this attempt fails with FAILED_TO_AUTHENTICATE rather
                    // than running a second task.
                    if (answerTask.compareAndSet(null, task)) {
                        executor.execute(task);
                        state = setState(State.AUTHENTICATING_AWAITING_TASK_ANSWER);
                    } else {
                        state = setState(State.DEAUTHENTICATED);
                        callback.onError(new LayerException(LayerException.Type.FAILED_TO_AUTHENTICATE, "Could not launch challenge answer task"));
                    }
                } break;
            }
            return state;
        }
    }

    /**
     * Both ID getters return null when there is no authentication, no session store, or no stored
     * session.
     */
    public final UUID getLayerUserId(){
        Authentication.Session s = getSession();
        if (s == null) return null;

        return s.getLayerUserId();
    }

    public final String getUserId() {
        Authentication.Session s = getSession();
        if (s == null) return null;

        return s.getUserId();
    }

    /**
     * True as soon as a stored user ID exists, even if the Layer user ID is missing.
     */
    public final boolean isAuthenticated() {
        return getUserId() != null;
    }

    /**
     * Returns false and does nothing when there is no session store. A true result only means the
     * refresh was requested.
     */
    public final boolean refreshSession() {
        if (authentication == null || authentication.getSessionStore() == null) {
            return false;
        }
        authentication.refresh();
        return true;
    }

    /**
     * Uses the same guard as refreshSession; a true result means a null session was written to the
     * store.
     */
    public final boolean clearSession() {
        if (authentication == null || authentication.getSessionStore() == null) {
            return false;
        }
        authentication.getSessionStore().setSession((StoredSession) null);
        return true;
    }

    /**
     * Any missing link among authentication, store and session yields null rather than an
     * exception.
     */
    private Authentication.Session getSession() {
        if (authentication == null) return null;
        SessionStore persistence = authentication.getSessionStore();
        if (persistence == null) return null;
        return persistence.getSession();
    }

    /**
     * A session counts as valid only when it carries both the app user ID and the Layer user ID.
     */
    private static boolean isSessionValid(Authentication.Session s) {
        return s != null && s.getLayerUserId() != null && s.getUserId() != null;
    }

    /**
     * Polls every 10 ms until the task's callback clears the reference. Interruptions are caught
     * and polling continues.
     */
    private static void awaitTaskCompletion(AtomicReference<? extends Task> t) {
        while (t.get() != null) {
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Both callers in this class hold stateLock when they call it.
     */
    protected final State launchAuthTask() {
        awaitTaskCompletion(authTask);

        AuthTask task = new AuthTask(requestOptions.build(), new RetryingTask.Callback() {
            @Override
            public void onSuccess() {
                try {
                    Authentication.Session s = getSession();
                    if (isSessionValid(s)) {
                        setState(State.AUTHENTICATED);
                        callback.onAuthenticated(s.getUserId(), s.getLayerUserId(), AuthType.NEW);
                    }
                } finally {
                    authTask.set(null);
                }
            }

            @Override
            public void onFailure(int webTaskId, Throwable exception) {
                try {
                    setState(State.DEAUTHENTICATED);
                    LayerException e;
                    if (exception instanceof TransportException) {
                        TransportException transportException = (TransportException) exception;
                        ErrorCode code = transportException.getErrorCode();
                        if (code != null) {
                            e = new LayerException(LayerException.Type.fromErrorCode(code.getValue()), "Could not authenticate", exception);
                        } else {
                            e = new LayerException(LayerException.Type.UNKNOWN, "Could not authenticate", exception);
                        }
                    } else {
                        e = new LayerException(LayerException.Type.UNKNOWN, "Could not authenticate", exception);
                    }
                    callback.onError(e);
                } finally {
                    authTask.set(null);
                }
            }
        }, new AuthTask.ProgressCallback() {
            // Lets the task ask for the stored session to be refreshed or cleared while it runs.
            @Override
            public void onRefreshSession() {
                refreshSession();
            }
            @Override
            public void onClearSession() {
                clearSession();
            }

            @Override
            public void onRetry(long delay) {
                // Retry delays are only printed to standard output.
                System.out.println("RETRYING AUTH: "+delay);
            }
        }, new AuthTask.Args(transport));

        // On success the caller sees AUTHENTICATING_AWAITING_TASK_AUTH; the outcome arrives later
        // through onAuthenticated or onError.
        if (authTask.compareAndSet(null, task)) {
            executor.execute(task);
            return setState(State.AUTHENTICATING_AWAITING_TASK_AUTH);
        } else {
            State state = setState(State.DEAUTHENTICATED);
            callback.onError(new LayerException(LayerException.Type.FAILED_TO_AUTHENTICATE, "Could not launch authentication task"));
            return state;
        }
    }

    /**
     * Checks the session again, because the call may come through onApiConnected after a wait.
     * With no complete session there is nothing to end.
     */
    private State launchDeauthTask() {
        awaitTaskCompletion(deauthTask);

        Authentication.Session s = getSession();
        if (!isSessionValid(s)) return setState(State.DEAUTHENTICATED);

        // The IDs are captured now, so onDeauthenticated reports the user whose session ended,
        // whatever the store holds by then.
        final UUID layerUserId = s.getLayerUserId();
        final String userId = s.getUserId();

        DeauthTask task = new DeauthTask(new BasicTask.Callback() {
            @Override
            public void onSuccess() {
                try {
                    // Both outcomes refresh the session and end in DEAUTHENTICATED, so a failed
                    // sign-out still leaves the machine signed out, with the error sent to
                    // onError.
                    refreshSession();
                    setState(State.DEAUTHENTICATED);
                    callback.onDeauthenticated(layerUserId);
                } finally {
                    deauthTask.set(null);
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                try {
                    refreshSession();
                    setState(State.DEAUTHENTICATED);
                    LayerException e;
                    if (exception instanceof TransportException) {
                        TransportException transportException = (TransportException) exception;
                        ErrorCode code = transportException.getErrorCode();
                        if (code != null) {
                            e = new LayerException(LayerException.Type.fromErrorCode(code.getValue()), "Could not deauthenticate", exception);
                        } else {
                            e = new LayerException(LayerException.Type.UNKNOWN, "Could not deauthenticate", exception);
                        }
                    } else {
                        e = new LayerException(LayerException.Type.UNKNOWN, "Could not deauthenticate", exception);
                    }
                    callback.onError(e);
                } finally {
                    deauthTask.set(null);
                }
            }
        }, new DeauthTask.Args(transport));


        if (deauthTask.compareAndSet(null, task)) {
            executor.execute(task);
            return setState(State.DEAUTHENTICATING_AWAITING_TASK_DEAUTH);
        } else {
            State state = setState(State.DEAUTHENTICATED);
            callback.onError(new LayerException(LayerException.Type.FAILED_TO_AUTHENTICATE, "Could not launch deauthentication task"));
            return state;
        }
    }

    /**
     * Only AUTHENTICATED and DEAUTHENTICATED accept authenticate or deauthenticate. The
     * AWAITING_API_CONNECTION states wait for onApiConnected, AUTHENTICATING_AWAITING_API_ANSWER
     * waits for answerChallenge, and the AWAITING_TASK states end when their task calls back.
     */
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

        /**
         * Returns a separate array, so a caller can change it without affecting anyone else.
         */
        public static State[] getValues() {
            return values().clone();
        }
    }

    /**
     * RESUME comes only from authenticate's stored-session path; NEW comes from a successful auth
     * or answer task.
     */
    public enum AuthType {
        /**
         * The Authenticator was fully authenticating which creates a new Session
         */
        NEW,

        /**
         * The Authenticator was resuming a previous Session
         */
        RESUME;

        public static AuthType[] getValues() {
            return values().clone();
        }
    }

    /**
     * Callback for state machine events.
     */
    public interface Callback {

        /**
         * Returns whether or not the Client is ready to Authenticate
         *
         * @return True if ready to Authenticate, false otherwise
         */
        boolean canAuthenticate();

        /**
         * Called when the Authenticator requires the Client to connect.  When the connection
         * completes, the Client should call onApiConnected().
         */
        void onConnectRequired();

        /**
         * Called when the Authenticator is asking for an identity token.
         *
         * @param nonce Challenge nonce
         */
        void onChallenge(String nonce);

        /**
         * Called when a user has successfully authenticated with the Layer service.
         *
         * @param userId      User ID of the session
         * @param layerUserId Layer user ID of the session
         * @param authType    Whether the session is new or resumed
         */
        void onAuthenticated(String userId, UUID layerUserId, AuthType authType);

        /**
         * Called when a user has successfully deauthenticated with the Layer service.
         *
         * @param layerUserId Layer user ID of the ended session
         */
        void onDeauthenticated(UUID layerUserId);

        /**
         * Called when there is an error during the authentication process.
         *
         * @param error Authentication error
         */
        void onError(LayerException error);
    }
}
